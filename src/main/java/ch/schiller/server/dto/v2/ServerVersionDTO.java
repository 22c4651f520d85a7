package ch.schiller.server.dto.v2;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The server's answer to rest/v2/version, read and written as XML or JSON.
 */
@XmlRootElement
public class ServerVersionDTO {

    /**
     * Boxed, so an answer without a versionId reads as null.
     */
    private Long versionId;

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }
}
