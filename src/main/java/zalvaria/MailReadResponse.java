/*
 * Carries the result of one mailbox read. The tests expect status 200 with the mails on success,
 * and 500 with the server's message when login fails.
 */
package zalvaria;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a mailbox read: a status code, a message and the mails read. The list starts empty
 * for readers to add to.
 */
public class MailReadResponse {
    private int status;
    private String message;
    /**
     * Never null after construction, so callers can loop over it even after a failed read.
     * setEmailList can still replace it with null.
     */
    private List<Object> emailList = new ArrayList<>();

    public MailReadResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the live list, not a copy, so readers add mails to it directly.
     */
    public List<Object> getEmailList() {
        return emailList;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEmailList(List<Object> emailList) {
        this.emailList = emailList;
    }
}
