// Replacement of the missing runtime library's IServerApplicationSetup: marker of a server application setup.
package com.galvedor.server.prop;

public interface IServerApplicationSetup {
}
