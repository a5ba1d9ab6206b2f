/*
 * A monitor-tree container node labelled "Active terminal sessions" with the hosts icon and
 * category -9, which shares the monitor editor setup.
 */
package com.zaltenex.term.server;

import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.server.monitor.EditorInfoPropCnr;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginApplicationUI;

import org.eclipse.swt.graphics.Image;

public class EditorActiveTerminalSessions extends EditorInfoPropCnr {

  @Override
  public int getCNCategory() {
    return -9;
  }

  @Override
  public Image getCNImage() {
    return PluginApplicationUI.getInstance().imageHosts;
  }

  @Override
  public String getCNText() {
    return "Active terminal sessions";
  }

  @Override
  public boolean canEditProperties() {
    // Reports false, so the container offers no property editing of its own.
    return false;
  }

  @Override
  public PropertyEditorSetup getPropertyEditorSetup() {
    return PluginActivator.setupMonitor;
  }

}
