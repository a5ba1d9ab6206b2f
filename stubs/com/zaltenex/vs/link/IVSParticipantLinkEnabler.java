// Replacement of the missing IDE framework's IVSParticipantLinkEnabler: a prop whose "virtualSpace" attribute links it to a VirtualSpace as a participant (VSLinks).
package com.zaltenex.vs.link;

public interface IVSParticipantLinkEnabler {
}
