/*
 * Checks that ConfigureTerminalProject enables itself from the current selection only when the
 * selected project lacks the module nature. Projects are dynamic proxies that are open,
 * accessible, have just one nature and are equal only to themselves.
 */
package com.zaltenex.handler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.project.ModuleNature;
import com.zaltenex.term.project.ConfigureTerminalProject;

import java.lang.reflect.Proxy;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISources;
import org.junit.jupiter.api.Test;

class SelectionEnablerTest {
	static IProject project(String natureId) {
		// getProject answers the proxy itself; any other boolean method answers false and any
		// other method null.
		return (IProject)Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class }, (proxy, method, args) -> switch (method.getName()) {
			case "isOpen", "isAccessible" -> true;
			case "hasNature" -> args[0].equals(natureId);
			case "getProject" -> proxy;
			case "hashCode" -> System.identityHashCode(proxy);
			case "equals" -> proxy == args[0];
			default -> method.getReturnType() == boolean.class ? false : null;
		});
	}

	static boolean configureEnabled(IProject selected) {
		// Only the current selection variable is set, so the handler's decision rests on that
		// selection alone.
		EvaluationContext context = new EvaluationContext(null, new Object());
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(selected));
		ConfigureTerminalProject handler = new ConfigureTerminalProject();
		// setEnabled reads the selection from the context; isEnabled then reports the result.
		handler.setEnabled(context);
		return handler.isEnabled();
	}

	@Test
	void configureTerminalProjectOnlyForProjectsWithoutTheModuleNature() {
		assertTrue(configureEnabled(project("other.nature")));
		assertFalse(configureEnabled(project(ModuleNature.NATURE_ID)));
	}
}
