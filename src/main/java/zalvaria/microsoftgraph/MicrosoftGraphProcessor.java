/*
 * Connects to a Microsoft Graph mailbox with client-secret app credentials to read unread inbox
 * mail, save one allowed attachment per message to disk, mark messages read, and send alert mail.
 * The constructor stores tenant, client, secret, mailbox user and limits in the inherited
 * EmailProcessor fields, and every public operation builds a fresh GraphServiceClient from them.
 * Reading runs in three steps: connect, fetch unread Message objects into a MailReadResponse, then
 * replace that list with EmailCustomDTO entries. Sending builds a Message from a
 * SystemAlertHistoryDTO and reports the outcome as a MailSendResponse status code.
 */
package zalvaria.microsoftgraph;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.logger.LoggerLevel;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.UserSendMailParameterSet;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.AttachmentCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MessageCollectionPage;
import com.microsoft.graph.requests.MessageCollectionRequestBuilder;
import com.microsoft.graph.requests.MessageRequestBuilder;

import zalvaria.EmailCustomDTO;
import zalvaria.EmailProcessor;
import zalvaria.EmailProcessorFactory;
import zalvaria.EmailProcessorUtils;
import zalvaria.MailReadResponse;
import zalvaria.MailSendResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import systemalert.SystemAlertHistoryDTO;

import util.ConfigurationProperties;

/**
 * Graph-backed EmailProcessor; holds no state of its own beyond the inherited configuration fields
 * set in the constructor.
 */
public class MicrosoftGraphProcessor extends EmailProcessor {

    /**
     * The client secret is kept in the password field and the mailbox user id in the username
     * field, which later calls read through getPassword and getUsername.
     */
    public MicrosoftGraphProcessor(String tenantId,  String clientId, String clientSecret, String userID, int emailCountToFetch,
        String filePath, List<String> allowedExtensions, String purposeOfUse) {
        // The url field holds the token scope used by getGraphServiceClient, not an endpoint to
        // call.
        setUrl("https://graph.microsoft.com/.default");
        setGraphTenantId(tenantId);
        setGraphClientId(clientId);
        setPassword(clientSecret);
        setUsername(userID);
        setDomain("Microsoft Graph API");
        setEmailCountToFetch(emailCountToFetch);
        setDirToSaveAttachment(filePath);
        // Extensions are compared after lower-casing the attachment's extension, so entries here
        // must be lower case, e.g. "pdf" to accept "Report.PDF".
        setAllowedExtensions(allowedExtensions);
        setPurposeOfUse(purposeOfUse);
        setProcessType(EmailProcessorFactory.GRAPH);
    }

    /**
     * Returns status 409 when the client cannot be built, the fetch response unchanged when it is
     * not 200, and otherwise a response whose email list holds EmailCustomDTO objects instead of
     * Message objects.
     */
    @Override
    public MailReadResponse getUnreadTopCountMails() {
        GraphServiceClient<?> graphClient;
        //make connection to mail
        try {
            graphClient = getGraphServiceClient();
        } catch (Exception e) {
            logger.error("Exception: ", e);
            return new MailReadResponse(409, "Error occurred reading mailbox: " + e.getMessage());
        }


        //read unread mails
        MailReadResponse mailReadResponse = getUnreadEmails(graphClient);
        // Stops before conversion so a failed fetch keeps its 500 status and error message.
        if (mailReadResponse.getStatus() != 200) {
            return mailReadResponse;
        }

        //get customEmail DTO
        return getCustomEmailDTO(mailReadResponse);
    }

    /**
     * Marks one message as read; messageID must be a String Graph message id, and every failure,
     * including a bad cast or null id, is only logged.
     */
    @Override
    public void updateReadStatus(Object messageID) {
        try {

            GraphServiceClient<?> graphClient;
            //make connection to mail
            try {
                // Builds its own client on each call, so calling it once per message also
                // authenticates once per message.
                graphClient = getGraphServiceClient();
            } catch (Exception e) {
                logger.error("Exception: ", e);
                return;
            }

            // Set the isRead property to true
            MessageRequestBuilder messageRequestBuilder =  graphClient.users(getUsername()).mailFolders("inbox")
                .messages(Objects.requireNonNull((String) messageID));

            // The PATCH sends a Message with only isRead set, so no other property of the stored
            // message is changed.
            final Message updateMessage = new Message();
            updateMessage.isRead = true;

            messageRequestBuilder.buildRequest().patch(updateMessage);

        } catch (Exception exception) {
            logger.error("Exception updating mail status:", exception);
        }
    }

    /**
     *
     * @throws Exception For exceptions while creating a connection to microsoft mail servers
     */
    private GraphServiceClient<?> getGraphServiceClient() throws Exception {

        // Graph app-only tokens take a single scope ending in "/.default", which is what getUrl
        // holds after the constructor.
        final List<String> scopes = Collections.singletonList(getUrl());

        final ClientSecretCredential clientSecretCredential =
            new ClientSecretCredentialBuilder().clientId(getGraphClientId()).tenantId(getGraphTenantId()).clientSecret(getPassword()).build();

        // Guards the builder result; the exception is caught by every caller and turned into a 409
        // response or a log entry.
        if (null == clientSecretCredential) {
            throw new Exception("Unexpected error");
        }

        final TokenCredentialAuthProvider authProvider = new TokenCredentialAuthProvider(scopes, clientSecretCredential);

        // Set up the Microsoft Graph service client
        GraphServiceClient<?> graphServiceClient =  GraphServiceClient.builder().authenticationProvider(authProvider).buildClient();
         // Lowers the SDK's own logger to errors only, so successful requests are not logged by
         // the library.
         Objects.requireNonNull(graphServiceClient.getLogger()).setLoggingLevel(LoggerLevel.ERROR);
        return graphServiceClient;
    }

    /**
     *
     * @param graphClient To get unread Emails
     * @return Mail read response object with status as 200, if successfully connected to mail and read the mails.
     *          For failed responses, will set the status to 500
     */
    private MailReadResponse getUnreadEmails(GraphServiceClient<?> graphClient) {

        // Starts as success; only the catch block below changes the status to 500, so an empty
        // inbox still returns 200 with an empty list.
        MailReadResponse mailReadResponse = new MailReadResponse(200, "Successfully fetched mailbox");

        try {

            // The Prefer header asks Graph for plain-text bodies, attachments are expanded inline,
            // and the oldest unread messages come first, at most getEmailCountToFetch per page.
            MessageCollectionPage messagesPage = graphClient.users(getUsername())
                    .mailFolders("inbox")
                    .messages().buildRequest(new HeaderOption("Prefer", "outlook.body-content-type=\"text\""))
                    .filter("isRead eq false")
                    .expand("attachments")
                    .select("id,from,subject,body,receivedDateTime,attachments")
                    .top(getEmailCountToFetch())
                    .orderBy("receivedDateTime asc")
                    .get();


            // A null page or empty first page returns the success response with no messages.
            if (messagesPage == null || messagesPage.getCurrentPage().isEmpty()) {
                logger.debug("no messages found");
                return mailReadResponse;
            }

            // Follows next-page links until no link remains or the collected count reaches the
            // limit; pages are added whole, so with a limit of 20, pages of 15 and 15 give 30
            // messages.
            while (messagesPage != null) {

                List<Message> messages = messagesPage.getCurrentPage();

                //collect messages of the current page
                for (Message message : messages) {
                    mailReadResponse.getEmailList().add(message);
                }

                MessageCollectionRequestBuilder builder = messagesPage.getNextPage();
                // Checked after adding a page, so with a limit of 20 a first page of 20 stops here
                // without another request.
                if (builder == null || mailReadResponse.getEmailList().size() >= getEmailCountToFetch()) {
                    break;
                }

                // The next-page request repeats the Prefer header so bodies on later pages are
                // also plain text.
                messagesPage = builder.buildRequest(new HeaderOption("Prefer", "outlook.body-content-type=\"text\"")).get();
            }

        } catch (Exception e) {
            logger.error("Exception at getting message from readEmails:", e);
            mailReadResponse.setStatus(500);
            mailReadResponse.setMessage(e.getMessage());
        }

        return mailReadResponse;
    }

    /**
     *
     * @param mailReadResponse Consists of unread mail list
     * @return Mail read response after reading all unread mails, setting the message contents into a custom mail read dto
     *              and setting the allowed file extension attachments of the mails
     */
    private MailReadResponse getCustomEmailDTO(MailReadResponse mailReadResponse) {

        // Collects the converted entries; messages skipped below get no entry, so the returned
        // list can be shorter than the fetched one.
        List<Object> emailCustomDTOS = new ArrayList<>();

        Message emailMessage = null;

        for ( Object mailObject : mailReadResponse.getEmailList()) {

            try{
                // Declared outside the loop so the catch block can still reach the current
                // message's id.
                emailMessage = (Message) mailObject;

                // A missing sender, body or received time becomes an empty string or 0, so one
                // incomplete message does not stop the whole batch.
                String intecEmail = (emailMessage.from != null && emailMessage.from.emailAddress != null) ? emailMessage.from.emailAddress.address : "";
                String subject = emailMessage.subject;
                String body = (emailMessage.body != null) ? emailMessage.body.content : "";
                long emailReceivedTime = (emailMessage.receivedDateTime != null) ? emailMessage.receivedDateTime.toInstant().toEpochMilli() : 0;

                AttachmentCollectionPage attachmentCollectionPage = emailMessage.attachments;

                // Messages without attachments are marked read right away and produce no DTO, so
                // they are not fetched again.
                if (emailMessage.attachments == null || attachmentCollectionPage.getCurrentPage().isEmpty()) {

                    logger.info("No attachment found");
                    updateReadStatus(emailMessage.id);
                    continue;
                }

                boolean isAttachmentFound = false;
                String attachmentName = "";
                String filePath = "";

                while(attachmentCollectionPage != null) {

                    List<Attachment> attachments = attachmentCollectionPage.getCurrentPage();


                    // Keeps only the first attachment that has an allowed extension and is a
                    // FileAttachment; later attachments are never written.
                    for (Attachment attachment : attachments) {

                        try {

                            attachmentName = attachment.name;
                            // getExtension returns an empty string for a name without a dot, which
                            // fails the allowed check; a null name makes requireNonNull throw,
                            // which the catch below turns into a skip.
                            String extension = Objects.requireNonNull(FilenameUtils.getExtension(attachmentName)).toLowerCase();

                            if (!getAllowedExtensions().contains(extension)) {
                                logger.info("attachment  extension {} not matching with allowed extensions {} ", extension, getAllowedExtensions());
                                continue;
                            }
                            // Item and reference attachments carry no contentBytes, so only
                            // FileAttachment instances can be written to disk.
                            if (!(attachment instanceof FileAttachment)) {
                                logger.info("attachment {} is not a file attachment", attachmentName);
                                continue;
                            }
                        } catch (Exception e) {
                            logger.error("attachmentName error:", e);
                            continue;
                        }

                        FileAttachment fileAttachment = (FileAttachment) attachment;
                        // The name is prefixed with the received time in whole seconds, so a
                        // message received at 1234567 ms with "a/invoice.pdf" is saved as
                        // "1234_invoice.pdf"; getName drops any directory part from the attachment
                        // name.
                        File file = new File(getDirToSaveAttachment() + File.separator + emailReceivedTime / 1000 + "_" + FilenameUtils.getName(attachmentName));
                        // Overwrites any existing file with the same name; a null byte array
                        // throws and lands in the outer catch.
                        FileUtils.writeByteArrayToFile(file, Objects.requireNonNull(fileAttachment.contentBytes));

                        filePath = file.getAbsolutePath();
                        isAttachmentFound = true;
                        break;
                    }

                    // Stops paging once an attachment is saved, so no further attachment pages are
                    // requested.
                    if(isAttachmentFound)
                        break;

                    AttachmentCollectionRequestBuilder nextPage = attachmentCollectionPage.getNextPage();
                    if(nextPage == null)
                        break;

                    // Fetches more attachments only when the expanded page has a next link and
                    // nothing qualifying was found yet.
                    attachmentCollectionPage = nextPage.buildRequest(new HeaderOption("Prefer", "outlook.body-content-type=\"text\"")).get();

                }

                logger.info("is File attachment found: {}", isAttachmentFound);

                // A DTO is created even when no attachment qualified; filePath then stays empty,
                // and the message is not marked read here.
                EmailCustomDTO emailCustomDTO = getEmailDtoCustom(emailMessage.id, subject, intecEmail, body, emailReceivedTime, attachmentName,
                    filePath);
                emailCustomDTOS.add(emailCustomDTO);

            } catch (Exception ex) {
                // Any failure during conversion marks the message read so it is not picked up
                // again, and no DTO is added for it.
                updateReadStatus(emailMessage.id);
                logger.error("Exception: ", ex);
            }

        }

        // Replaces the Message list with DTOs, so callers of getUnreadTopCountMails only ever see
        // EmailCustomDTO entries on success.
        mailReadResponse.setEmailList(emailCustomDTOS);

        return mailReadResponse;
    }

    /**
     * Returns 409 when connecting or sending fails, 404 when no valid To address remains, and 200
     * after the send request is accepted.
     */
    @Override
    public MailSendResponse sendMail(SystemAlertHistoryDTO alertHistoryDTO) {

        logger.debug("Sending email to {}", alertHistoryDTO.getMailToList());

        GraphServiceClient<?> graphClient;
        //make connection to mail
        try {
            graphClient = getGraphServiceClient();
        } catch (Exception e) {
            logger.error("Exception: ", e);
            return new MailSendResponse(409, "Error occurred to connect mail server: " + e.getMessage());
        }

        try {

            Message message = new Message();
            message.subject = alertHistoryDTO.getMailSubject();
            ItemBody body = new ItemBody();
            body.contentType = BodyType.HTML;
            body.content = alertHistoryDTO.getMailContent();
            message.body = body;

            // Add recipients
            LinkedList<Recipient> toRecipientsList = new LinkedList<>();
            String[] toEmails = alertHistoryDTO.getMailToList().split(",");

            for (String toEmail : toEmails) {

                if(EmailProcessorUtils.validateIfIncorrectEmail(toEmail.trim())){
                    logger.debug("Skipping to email: {} as its not a valid email", toEmail);
                    continue;
                }

                Recipient toRecipient = new Recipient();
                EmailAddress emailAddress = new EmailAddress();
                emailAddress.address = toEmail.trim();
                toRecipient.emailAddress = emailAddress;
                toRecipientsList.add(toRecipient);
            }

            message.toRecipients = toRecipientsList;

            // Sending is abandoned before any BCC or attachment work when every To entry was
            // rejected.
            if (message.toRecipients.isEmpty()) {
                logger.error("to email is not found. to email value: {}", alertHistoryDTO.getMailToList());
                return new MailSendResponse(404, "To Recipients is not found.");
            }

            //Adding Bcc mail in case of customer alerts
            LinkedList<Recipient> bccRecipientsList = new LinkedList<>();
            // The common BCC list comes from configuration and is applied only when it is
            // non-empty and the alert has an account id other than -1.
            String clientMailBCCList = ConfigurationProperties.getInstance().getValue("client.mail.common.bcc.list");

            if (!clientMailBCCList.isEmpty() && alertHistoryDTO.getAlertAccountID() != -1L) {
                String[] bccList = clientMailBCCList.split(",");

                for (String bcc : bccList) {

                    if(EmailProcessorUtils.validateIfIncorrectEmail(bcc)){
                        logger.debug("Skipping bcc email: {} as its not a valid email", bcc);
                        continue;
                    }

                    Recipient bccRecipient = new Recipient();
                    EmailAddress emailAddress = new EmailAddress();
                    emailAddress.address = bcc.trim();
                    bccRecipient.emailAddress = emailAddress;
                    bccRecipientsList.add(bccRecipient);
                }
            }

            // Always set, possibly to an empty list, so the message carries no BCC when the
            // conditions above fail.
            message.bccRecipients = bccRecipientsList;

            // Add attachment
            if (alertHistoryDTO.getMailAttachments() != null) {

                // Runs before the existence check so an attachment stored as blob data can be
                // written to the path first.
                EmailProcessorUtils.saveFileFromBlobIfBlobDataPresent(alertHistoryDTO);

                File file = new File(alertHistoryDTO.getMailAttachments());
                // A missing file does not fail the send; the mail goes out without an attachment.
                if(!file.exists()){
                    logger.error("File not found to save attachment. Sending mail without attachment.");
                }else {
                    LinkedList<Attachment> attachmentsList = new LinkedList<>();
                    FileAttachment attachment = new FileAttachment();
                    attachment.name = file.getName();
                    attachment.contentType = EmailProcessorUtils.getContentType(file);

                    Path path = Paths.get(file.getAbsolutePath());
                    attachment.contentBytes = Files.readAllBytes(path);
                    // Graph uses this OData type to treat the entry as a file attachment with
                    // inline contentBytes.
                    attachment.oDataType = "#microsoft.graph.fileAttachment";
                    attachmentsList.add(attachment);
                    // A null next-page builder marks this as a single, complete attachment page.
                    message.attachments = new AttachmentCollectionPage(attachmentsList, null);
                }
            }

            // Sends through the mailbox user's sendMail action and keeps a copy in that mailbox's
            // Sent Items.
            graphClient.users(getUsername())
                    .sendMail(UserSendMailParameterSet.newBuilder().withMessage(message).withSaveToSentItems(true).build())
                    .buildRequest()
                    .post();


            logger.info("Email sent successfully!");

        } catch (Exception e) {
            logger.error("Error sending email: {}", e.getMessage(), e);
            // Send failures reuse the same 409 code as connection failures, so callers cannot tell
            // them apart by status.
            return new MailSendResponse(409, "Error occurred to connect mail server:" + e.getMessage());
        }

        return new MailSendResponse(200, "Mail sent successfully.");
    }

    /**
     * Sends a test mail with a fixed recipient and attachment.
     */
    void sendMailTest() {

        GraphServiceClient<?> graphClient;
        //make connection to mail
        try {
            graphClient = getGraphServiceClient();
        } catch (Exception e) {
            System.out.println("Exception: " + e.getMessage());
            return;
        }

        try {

            Message message = new Message();
            message.subject = "Testing from mailer";
            ItemBody body = new ItemBody();
            body.contentType = BodyType.TEXT;
            body.content = "Testing email sender";
            message.body = body;

            // Add recipients
            LinkedList<Recipient> toRecipientsList = new LinkedList<>();
            Recipient toRecipients = new Recipient();
            EmailAddress emailAddress = new EmailAddress();
            emailAddress.address = "test.recipient@mail.example";
            toRecipients.emailAddress = emailAddress;
            toRecipientsList.add(toRecipients);
            message.toRecipients = toRecipientsList;

            // Add attachment
            LinkedList<Attachment> attachmentsList = new LinkedList<>();
            FileAttachment attachment = new FileAttachment();
            // Files.readAllBytes below throws if this path does not exist, which the catch turns
            // into a printed error.
            File file = new File("D:/Projects/commonFiles/test.txt");
            attachment.name = file.getName();
            attachment.contentType = EmailProcessorUtils.getContentType(file);

            Path path = Paths.get(file.getAbsolutePath());
            attachment.contentBytes = Files.readAllBytes(path);
            attachment.oDataType = "#microsoft.graph.fileAttachment";
            attachmentsList.add(attachment);
            message.attachments = new AttachmentCollectionPage(attachmentsList, null);


            graphClient.users(getUsername())
                    .sendMail(UserSendMailParameterSet.newBuilder().withMessage(message).withSaveToSentItems(true).build())
                    .buildRequest()
                    .post();


            System.out.println("Email sent successfully!");

        } catch (Exception e) {
            System.out.println("Error sending email: " + e.getMessage());
        }
    }

    /**
     * Builds a processor from fixed values and runs sendMailTest; the empty directory and purpose
     * are unused by that path.
     */
    public static void main(String[] args) {

        try {

            String tenantId = "<TENANT_ID>";
            String clientId = "<CLIENT_ID>";
            String clientSecret = "<CLIENT_SECRET>";
            String userID = "invoice.test@mail.example";


            int emailCountToFetch = 20;
            String filePath = "";

            MicrosoftGraphProcessor microsoftGraphProcessor = new MicrosoftGraphProcessor(tenantId, clientId, clientSecret,
                userID, emailCountToFetch, filePath, Collections.singletonList("pdf"), "");

            microsoftGraphProcessor.sendMailTest();

        } catch (Exception e) {
            System.out.println("Exception: " + e.getMessage());
        }


        // Ends the JVM explicitly, since threads started by the Graph and identity clients might
        // otherwise keep it running.
        System.exit(0);
    }

}
