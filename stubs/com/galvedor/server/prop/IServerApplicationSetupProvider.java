// Replacement of the missing runtime library's IServerApplicationSetupProvider: supplies the setups the server runs.
package com.galvedor.server.prop;

import com.galvedor.prop.PropCnr;

public interface IServerApplicationSetupProvider {
	IServerApplicationSetup[] getServerApplicationSetupInstances(PropCnr serverSettings);
}
