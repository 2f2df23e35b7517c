/*
 * Sends alert mail over SMTP and reads attachments from unread mail over POP3, using one Session
 * built from the database mail server settings. The single-argument constructor prepares the
 * session for sendMail, and the six-argument one prepares a POP3 session for
 * getUnreadTopCountMails and updateReadStatus. For reading, getUnreadTopCountMails calls
 * getUnreadEmails, which opens the store and inbox into fields. It then turns each message into an
 * EmailCustomDTO with at most one saved attachment before closing the folder and store.
 * updateReadStatus reconnects later and deletes the message whose POP3 UID matches the one it is
 * given.
 */
package zalvaria.pop3smtp;

import zalvaria.EmailCustomDTO;
import zalvaria.EmailProcessor;
import zalvaria.EmailProcessorUtils;
import zalvaria.MailReadResponse;
import zalvaria.MailSendResponse;

import com.sun.mail.pop3.POP3Folder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.FlagTerm;
import javax.mail.search.SearchTerm;

import org.apache.commons.io.FilenameUtils;
import org.jsoup.Jsoup;

import systemalert.SystemAlertHistoryDTO;

import util.ConfigurationProperties;

import zalvaria.smtp.Authenticator;

public class POP3SMTPProcessor extends EmailProcessor {
	/**
	 * Built by either constructor. It stays null if the settings could not be loaded, because the
	 * constructors only log that failure.
	 */
	private Session session;
	/**
	 * From address for sendMail. Only the single-argument constructor assigns it.
	 */
	String sender;
	/**
	 * The store and inbox are opened by getUnreadEmails or updateReadStatus and closed in a
	 * finally block, so they carry state between calls on one instance.
	 */
	private Store store;
	private Folder inbox;

	/**
	 * Configures SMTP submission. The host and port come from the table, mail.smtp.auth is always
	 * true, and STARTTLS is enabled only when msTlsRequired is set. The properties object is the
	 * JVM-wide System properties, so these keys stay set for every later Session built from it.
	 */
	public POP3SMTPProcessor(String purposeOfUse) {
		setPurposeOfUse(purposeOfUse);
		try {
			MailServerInformationDTO mailServerDTO = new MailServerInformationDAO().getEmailServerInfo();
			if (mailServerDTO == null) {
				String msg = "Could not get mail server information.";
				logger.error(msg);
				throw new Exception(msg);
			}
			String authMail = mailServerDTO.getAuthEmailAddress();
			String password = mailServerDTO.getAuthEmailPass();
			Authenticator authenticator = new Authenticator(authMail, password);
			Properties properties = System.getProperties();
			sender = mailServerDTO.getFromAddress();
			properties.setProperty("mail.smtp.submitter", authenticator.getPasswordAuthentication().getUserName());
			properties.setProperty("mail.smtp.auth", "true");
			properties.setProperty("mail.smtp.host", mailServerDTO.getMailServer());
			properties.setProperty("mail.smtp.port", mailServerDTO.getMailServerPort());
			if (mailServerDTO.isTlsRequired()) {
				properties.setProperty("mail.smtp.starttls.enable", "true");
				logger.debug("Starting TLS");
			}
			session = Session.getInstance(properties, authenticator);
			session.setDebug(false);
		} catch (Exception e) {
			logger.error("Exception:", e);
		}
	}

	/**
	 * Configures a POP3 session for the given mailbox using the caller's own credentials; only the
	 * host and incoming port come from the table. The SSL socket factory makes the connection
	 * encrypted from the first byte rather than through STARTTLS. These keys are written into the
	 * same System properties that the other constructor uses.
	 */
	public POP3SMTPProcessor(int emailCountToFetch, String filePath, List<String> allowedExtensions, String purposeOfUse,
							 String authMail, String password) {
		setEmailCountToFetch(emailCountToFetch);
		setDirToSaveAttachment(filePath);
		setAllowedExtensions(allowedExtensions);
		setPurposeOfUse(purposeOfUse);
		setEmail(authMail);
		setUsername(authMail);
		setPassword(password);
		try {
			MailServerInformationDTO mailServerDTO = new MailServerInformationDAO().getEmailServerInfo();
			if (mailServerDTO == null) {
				String msg = "Could not get mail server information.";
				logger.error(msg);
				throw new Exception(msg);
			}
			setUrl(mailServerDTO.getMailServer());
			Authenticator authenticator = new Authenticator(authMail, password);
			Properties properties = System.getProperties();
			properties.setProperty("mail.store.protocol", "pop3");
			properties.setProperty("mail.pop3.host", mailServerDTO.getMailServer());
			properties.setProperty("mail.pop3.port", String.valueOf(mailServerDTO.getMailServerIncomingPort()));
			properties.setProperty("mail.pop3.auth", "true");
			properties.setProperty("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			session = Session.getInstance(properties, authenticator);
			session.setDebug(false);
		} catch (Exception e) {
			logger.error("Exception: ", e);
		}
	}

	/**
	 * Returns plain text directly and delegates multipart bodies to getTextFromMimeMultipart. Any
	 * other type, such as a lone text/html body, gives an empty string.
	 */
	private static String getTextFromMessage(Message message) throws MessagingException, IOException {
		String result = "";
		if (message.isMimeType("text/plain")) {
			result = message.getContent().toString();
		} else if (message.isMimeType("multipart/*")) {
			MimeMultipart mimeMultipart = (MimeMultipart) message.getContent();
			result = getTextFromMimeMultipart(mimeMultipart);
		}
		return result;
	}

	/**
	 * Walks the parts in order. HTML parts are converted to text with Jsoup and nested multiparts
	 * are handled by recursion; other parts add nothing. For parts [text/html, text/plain], the
	 * result is the HTML's text followed by the plain text, each preceded by a newline.
	 */
	private static String getTextFromMimeMultipart(MimeMultipart mimeMultipart) throws MessagingException, IOException {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < mimeMultipart.getCount(); i++) {
			BodyPart bodyPart = mimeMultipart.getBodyPart(i);
			if (bodyPart.isMimeType("text/plain")) {
				result.append("\n").append(bodyPart.getContent());
				break; // plain text found, the remaining parts are not read
			} else if (bodyPart.isMimeType("text/html")) {
				String html = (String) bodyPart.getContent();
				result.append("\n").append(Jsoup.parse(html).text());
			} else if (bodyPart.getContent() instanceof MimeMultipart) {
				result.append(getTextFromMimeMultipart((MimeMultipart) bodyPart.getContent()));
			}
		}
		return result.toString();
	}

	/**
	 * Returns 200 with one EmailCustomDTO per unread multipart message, or the failing status from
	 * getUnreadEmails, or 500 with the exception message when any single message throws. In the
	 * 500 case the list still holds the raw Message objects, because setEmailList is never
	 * reached.
	 */
	@Override
	public MailReadResponse getUnreadTopCountMails() {
		MailReadResponse mailReadResponse = getUnreadEmails();
		List<Object> emailCustomDTOS = new ArrayList<>();
		try {
			if (mailReadResponse.getStatus() != 200) {
				return mailReadResponse;
			}
			for (Object emailObject : mailReadResponse.getEmailList()) {
				try {
					Message emailMessage = (Message) emailObject;
					// A message with no Sent date throws here, and the inner catch then ends the
					// whole batch with status 500.
					long emailReceivedTime = emailMessage.getSentDate().getTime();
					String contentType = emailMessage.getContentType();
					// Non-multipart messages are flagged DELETED and produce no DTO.
					if (!contentType.contains("multipart")) {
						logger.debug("Mail is not multipart. Can't have any attachments");
						emailMessage.setFlag(Flags.Flag.DELETED, true);
						continue;
					}
					Address[] fromAddress = emailMessage.getFrom();
					// Only the first From address is used as the sender of the DTO.
					String intecEmail = ((InternetAddress) fromAddress[0]).getAddress();
					String subject = emailMessage.getSubject();
					Multipart multiPart = (Multipart) emailMessage.getContent();
					String attachmentName = "";
					String filePath = "";
					boolean isAttachmentFound = false;
					for (int partCount = 0; partCount < multiPart.getCount(); partCount++) {
						MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(partCount);
						// Only the first attachment whose lowercased extension is in the allowed
						// list is saved, and the break skips any later ones. If none qualifies,
						// attachmentName may still hold the last rejected attachment's name, while
						// filePath stays empty.
						if ("attachment".equalsIgnoreCase(part.getDisposition())) {
							attachmentName = part.getFileName();
							String extension = Objects.requireNonNull(FilenameUtils.getExtension(attachmentName)).toLowerCase();
							if (getAllowedExtensions().contains(extension)) {
								try {
									// getName drops any directory part of the sent file name, so
									// only the last segment is used to build the saved path. The
									// extension is then checked again on that shortened name.
									attachmentName = FilenameUtils.getName(part.getFileName());
									extension = Objects.requireNonNull(FilenameUtils.getExtension(attachmentName)).toLowerCase();
									if (!getAllowedExtensions().contains(extension)) {
										logger.info("attachment  extension {} not matching with allowed extensions {} ", extension, getAllowedExtensions());
										continue;
									}
								} catch (Exception e) {
									logger.error("Filename error " + e);
									continue;
								}
								// The Sent time is prefixed in whole seconds; for example,
								// getTime() of 5123 ms gives 5_report.pdf. Same-named attachments
								// sent in different seconds therefore do not overwrite each other.
								filePath = getDirToSaveAttachment() + File.separator + emailReceivedTime / 1000L + "_" + attachmentName;
								part.saveFile(filePath);
								isAttachmentFound = true;
								break;
							} else {
								logger.info("attachment  extension {} not matching with allowed extensions {} ", extension, getAllowedExtensions());
							}
						}
					}
					logger.info("is File attachment found: {}", isAttachmentFound);
					// The cast to POP3Folder holds because the store is opened with the pop3
					// protocol. The UID passed here is the value updateReadStatus later compares
					// against.
					EmailCustomDTO emailCustomDTO = getEmailDtoCustom(((POP3Folder) inbox).getUID(emailMessage), subject, intecEmail, getTextFromMessage(emailMessage), emailReceivedTime, attachmentName, filePath);
					emailCustomDTOS.add(emailCustomDTO);
				} catch (Exception exception) {
					logger.debug("Exception:", exception);
					mailReadResponse.setStatus(500);
					mailReadResponse.setMessage(exception.getMessage());
					return mailReadResponse;
				}
			}
		} catch (Exception exception) {
			logger.error("Exception:", exception);
			mailReadResponse.setStatus(500);
			mailReadResponse.setMessage(exception.getMessage());
			return mailReadResponse;
		} finally {
			if (inbox != null && inbox.isOpen()) {
				try {
					inbox.close();
					logger.debug("inboxFolder.close() successful");
				} catch (Exception e) {
					logger.error("inboxFolder.close() error, ", e);
				}
			}
			if (store != null && store.isConnected()) {
				try {
					store.close();
					logger.debug("store.close() successful");
				} catch (Exception e) {
					logger.error("store.close() error,", e);
				}
			}
		}
		mailReadResponse.setEmailList(emailCustomDTOS);
		return mailReadResponse;
	}

	/**
	 * Connects the pop3 store and opens INBOX read-write so that flags can be set. It returns the
	 * first emailCountToFetch messages that lack the SEEN flag; a limit of 10 with 3 unread gives
	 * 3. The store and inbox are left open in the fields for the caller to close, and any failure
	 * gives 500 with the exception message.
	 */
	private MailReadResponse getUnreadEmails() {
		MailReadResponse mailReadResponse = new MailReadResponse(200, "Successfully fetched mailbox");
		try {
			store = session.getStore("pop3");
			logger.debug("Connecting to store");
			store.connect();
			logger.debug("Store is connected to inbox");
			inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_WRITE);
			SearchTerm searchTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
			Message[] unreadMessages = inbox.search(searchTerm);
			int count = Math.min(getEmailCountToFetch(), unreadMessages.length);
			for (int i = 0; i < count; i++) {
				Message message = unreadMessages[i];
				mailReadResponse.getEmailList().add(message);
			}
			return mailReadResponse;
		} catch (Exception exception) {
			logger.error("Exception:", exception);
			mailReadResponse.setStatus(500);
			mailReadResponse.setMessage(exception.getMessage());
			return mailReadResponse;
		}
	}

	/**
	 * Deletes every inbox message whose POP3 UID equals messageID, rather than just marking it
	 * read. messageID must be the same String UID type for equals to match.
	 */
	@Override
	public void updateReadStatus(Object messageID) {
		try {
			store = session.getStore("pop3");
			logger.debug("Connecting to store");
			store.connect();
			logger.debug("Store is connected to inbox");
			inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_WRITE);
			Message[] messages = inbox.getMessages();
			FetchProfile uidProfile = new FetchProfile();
			uidProfile.add(UIDFolder.FetchProfileItem.UID);
			inbox.fetch(messages, uidProfile); // all UIDs in one UIDL command
			for (Message message : messages) {
				if (messageID.equals(((POP3Folder) inbox).getUID(message))) {
					message.setFlag(Flags.Flag.DELETED, true);
				}
			}

			// Closing with true expunges the messages flagged DELETED above. The finally block
			// closes the store again only if an earlier step failed while the store was connected.
			inbox.close(true);
			store.close();
		} catch (Exception exception) {
			logger.error("Exception:", exception);
		} finally {
			if (store != null && store.isConnected()) {
				try {
					store.close();
				} catch (Exception e) {
					logger.error("store.close() error,", e);
				}
			}
		}
	}

	/**
	 * Sends HTML mail to the comma-separated To list. It returns 404 when no valid address
	 * remains, 409 with the exception message on any failure, and 200 otherwise.
	 */
	@Override
	public MailSendResponse sendMail(SystemAlertHistoryDTO alertHistoryDTO) {
		logger.debug("Sending email to " + alertHistoryDTO.getMailToList());
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(sender));
			String[] toEmails = alertHistoryDTO.getMailToList().split(",");
			for (String toEmail : toEmails) {
				// Addresses are trimmed only for validation, and invalid ones are skipped rather
				// than failing the send.
				if (EmailProcessorUtils.validateIfIncorrectEmail(toEmail.trim())) {
					logger.debug("Skipping to email: {} as its not a valid email", toEmail);
				} else {
					message.addRecipient(Message.RecipientType.TO, new InternetAddress(toEmail));
				}
			}
			// getAllRecipients is null when no To address was added.
			if (message.getAllRecipients() == null) {
				logger.error("to email is not found. to email value: {}", alertHistoryDTO.getMailToList());
				return new MailSendResponse(404, "To Recipients is not found.");
			}
			String clientMailBCCList = ConfigurationProperties.getInstance().getValue("client.mail.common.bcc.list");
			// The common BCC list from configuration is added only when it is non-empty and the
			// alert's account ID is not -1.
			if (!clientMailBCCList.isEmpty() && alertHistoryDTO.getAlertAccountID() != -1L) {
				String[] bccList = clientMailBCCList.split(",");
				for (String bcc : bccList) {
					if (EmailProcessorUtils.validateIfIncorrectEmail(bcc)) {
						logger.debug("Skipping bcc email: {} as its not a valid email", bcc);
					} else {
						message.addRecipient(Message.RecipientType.BCC, new InternetAddress(bcc));
					}
				}
			}
			message.setSubject(alertHistoryDTO.getMailSubject());
			if (alertHistoryDTO.getMailAttachments() != null && !alertHistoryDTO.getMailAttachments().isEmpty()) {
				// Runs before the FileDataSource below is created on getMailAttachments, which
				// holds a single file path.
				EmailProcessorUtils.saveFileFromBlobIfBlobDataPresent(alertHistoryDTO);
				BodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setContent(alertHistoryDTO.getMailContent(), "text/html");
				BodyPart attachmentBodyPart = new MimeBodyPart();
				// Pattern.quote is needed because split takes a regex, in which a backslash
				// separator would act as an escape. For example, /tmp/a/report.pdf yields the
				// attachment name report.pdf.
				String[] filename = alertHistoryDTO.getMailAttachments().split(Pattern.quote(File.separator));
				DataSource source = new FileDataSource(alertHistoryDTO.getMailAttachments());
				attachmentBodyPart.setDataHandler(new DataHandler(source));
				attachmentBodyPart.setFileName(filename[filename.length - 1]);
				Multipart multipart = new MimeMultipart();
				multipart.addBodyPart(messageBodyPart);
				multipart.addBodyPart(attachmentBodyPart);
				message.setContent(multipart);
			} else {
				message.setContent(alertHistoryDTO.getMailContent(), "text/html");
			}
			// Transport.send connects with the session's SMTP properties and authenticator set up
			// by the constructor.
			Transport.send(message);
		} catch (Exception e) {
			logger.error("Exception, ", e);
			return new MailSendResponse(409, "Error occurred to connect mail server:" + e.getMessage());
		}
		return new MailSendResponse(200, "Mail sent successfully.");
	}
}
