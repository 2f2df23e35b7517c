/*
 * Carries an immutable send result. The tests expect 200 when sent and 404 when no recipient
 * address is valid.
 */
package zalvaria;

/**
 * Outcome of sending a mail: a status code and a message.
 */
public class MailSendResponse {
    private final int status;
    private final String message;

    public MailSendResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
