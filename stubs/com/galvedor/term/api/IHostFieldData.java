// Replacement of the missing runtime library's IHostFieldData: the interface a field's processing class implements (only its name is used).
package com.galvedor.term.api;

public interface IHostFieldData {
}
