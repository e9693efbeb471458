/*
 * Renames every document-like child of a repository folder over the CMIS AtomPub HTTP interface,
 * as a process connector step. The setters supply the server, credentials, folder path and the new
 * name, summary, title and author before the connector runs. executeConnector resolves the folder
 * path to an object id, lists that folder's children, and for each child whose id holds a
 * workspace store reference sends a PUT with an Atom entry carrying the new name and optional
 * titled-aspect properties. The per-file name and summary are derived from the configured values,
 * then restored before the next child, and the last outcome is kept for getStatus.
 */
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.ow2.bonita.connector.core.ConnectorError;
import org.ow2.bonita.connector.core.ProcessConnector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Each HTTP call builds its own client with Basic authentication and shuts its connection manager
 * down in a finally block, so no connection outlives a call.
 */
public class Renamefile extends ProcessConnector {

	/**
	 * Thrown by ReadObject when a PUT does not answer 201, which stops the loop and leaves
	 * children already renamed as they are.
	 */
	static class RenameFileException extends Exception {
		private static final long serialVersionUID = 6319326944114995152L;

		RenameFileException(final String description) {
			super(description);
		}
	}

	/**
	 * Parallel lists filled in child order: the same index holds one child's id and its title, and
	 * the last element is always the child being handled.
	 */
	private List<String> file_list_uuid = new ArrayList<String>();
	private List<String> file_list_name = new ArrayList<String>();
	private String object_uuid;
	/**
	 * Store prefix cut from CMIS ids so that only the bare node id reaches the query strings.
	 */
	private String remove = "workspace://SpacesStore/";
	private String return_status;

	private String alfresco_newfilename;
	private String alfresco_newauthor;
	private String alfresco_password;
	private String alfresco_newsummary;
	private String alfresco_host;
	private String alfresco_username;
	private String alfresco_newtitle;
	private String alfresco_port;
	private String root_folder_path;

	/**
	 * Asks the path endpoint for the object at the given path and returns the first
	 * cmis:propertyId of the first atom:entry, also stored in object_uuid. Any failure, including
	 * an entry or id that is not there, is rethrown as a RuntimeException carrying only the
	 * message.
	 */
	private String getObjectUUID(String object_path) {
		final DefaultHttpClient client = new DefaultHttpClient();
		try {
			String creds = this.alfresco_username + ":" + this.alfresco_password;
			final HttpGet http_get = new HttpGet("http://" + this.alfresco_host + (this.alfresco_port != null ? ":" + this.alfresco_port : "")
					+ "/alfresco/api/-default-/public/cmis/versions/1.1/atom/path?path=" + object_path);
			String contentType = "application/atom+xml;type=entry;charset=UTF-8";
			http_get.setHeader("Content-type", contentType);
			http_get.setHeader("Authorization", "Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
			final HttpResponse response = client.execute(http_get);

			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Parsing fails on any document with a DOCTYPE declaration, and entity references are
			// not expanded.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			final DocumentBuilder db = dbf.newDocumentBuilder();
			final String responseXml = EntityUtils.toString(response.getEntity(), "utf-8");
			final Document doc = db.parse(new InputSource(new ByteArrayInputStream(responseXml.getBytes("utf-8"))));

			doc.getDocumentElement().normalize();
			final NodeList nList = doc.getElementsByTagName("atom:entry");
			final Element eElement = (Element) nList.item(0);
			final NodeList idList = eElement.getElementsByTagName("cmis:propertyId");

			object_uuid = idList.item(0).getTextContent();

			if (object_uuid.contains("workspace"))
				object_uuid = object_uuid.replace(remove, "").trim();
			System.out.println("object uuid is : " + object_uuid);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());

		} finally {
			client.getConnectionManager().shutdown();
		}
		return object_uuid;
	}

	/**
	 * Lists the children of the given folder id and hands the parsed feed to ReadObject, which
	 * does the renaming; errors are wrapped the same way as in getObjectUUID.
	 */
	private void Connect2Object(String object_uuid) {
		final DefaultHttpClient client = new DefaultHttpClient();
		try {
			String creds = this.alfresco_username + ":" + this.alfresco_password;
			final HttpGet http_get = new HttpGet("http://" + this.alfresco_host + (this.alfresco_port!= null ? ":" + this.alfresco_port : "")
					+ "/alfresco/api/-default-/public/cmis/versions/1.1/atom/children?id=" + object_uuid);
			String contentType = "application/atom+xml;type=entry;charset=UTF-8";
			http_get.setHeader("Authorization", "Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
			http_get.setHeader("Content-type", contentType);
			final HttpResponse response = client.execute(http_get);

			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			final DocumentBuilder db = dbf.newDocumentBuilder();
			final String responseXml = EntityUtils.toString(response.getEntity(), "utf-8");
			final Document doc = db.parse(new InputSource(new ByteArrayInputStream(responseXml.getBytes("utf-8"))));

			doc.getDocumentElement().normalize();

			ReadObject(doc);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Walks every atom:entry of the children feed, treats those whose first id holds "workspace"
	 * as files, and renames each one before moving to the next. The configured name and summary
	 * are copied first so each child starts from the same values.
	 */
	private void ReadObject(Document document) throws RenameFileException, UnsupportedEncodingException {

		final NodeList nList = document.getElementsByTagName("atom:entry");
		final String temp_summary = this.alfresco_newsummary;
		final String temp_filename = this.alfresco_newfilename;
		for (int temp = 0; temp < nList.getLength(); temp++) {
			boolean result = false;

			final Node node = nList.item(temp);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				final Element eElement = (Element) node;

				final NodeList idList = eElement.getElementsByTagName("cmis:propertyId");
				final String Title = eElement.getElementsByTagName("atom:title").item(0).getTextContent();

				// Entries whose id lacks the store reference are skipped, but they still count in
				// nList length and in the temp index used for numbering.
				if (idList.item(0).getTextContent().contains("workspace")) {

					System.out.println("FILE!!!!!!!");
					file_list_uuid.add(idList.item(0).getTextContent().replace(remove, "").trim());
					file_list_name.add(Title);
					result = true;
				}
			}
			if (result) {

				if (this.alfresco_newfilename != null && !this.alfresco_newfilename.isEmpty()) {
					// With name "report" and three entries, the entry at index 1 is named
					// "report_2"; with a single entry the name is used as given.
					if (nList.getLength() > 1) {
						this.alfresco_newfilename = temp_filename + "_" + Integer.toString(temp + 1);
					}
				} else {
					// No configured name means the child keeps its own title.
					this.alfresco_newfilename = file_list_name.get(file_list_name.size() - 1);
				}
				if (this.alfresco_newsummary != null && !this.alfresco_newsummary.isEmpty()) {

					// The summary is rewritten only when the URL-decoded folder path contains the
					// fixed marker text; it then becomes a prefix, the one-based entry index and
					// the original summary, otherwise the configured summary is sent unchanged.
					if (URLDecoder.decode(this.root_folder_path,"UTF-8").contains("Συνημμέν")) {

						this.alfresco_newsummary = "Σχετικό_" + Integer.toString(temp + 1) +" στο " + temp_summary;

					}

				} else {
					this.alfresco_newsummary = "";
				}

				// Null values are turned into empty strings because getRenameFileXML calls
				// replaceAll on every argument and would throw on null.
				if (this.alfresco_newtitle == null || this.alfresco_newtitle.isEmpty()) {
					this.alfresco_newtitle = "";
				}
				if (this.alfresco_newauthor == null || this.alfresco_newauthor.isEmpty()) {
					this.alfresco_newauthor = "";
				}

				final int status = renameFile(file_list_uuid.get(file_list_uuid.size() - 1));
				// Only 201 counts as success; the exception text includes the response text that
				// renameFile just stored in return_status.
				if (status != HttpStatus.SC_CREATED) {
					throw new RenameFileException("Error. Cannot rename folder with uuid : " + file_list_uuid.get(file_list_uuid.size() - 1) + " with status " + status + "' "
							+ this.return_status);
				}
				this.return_status = "File Renamed!!!!" + "\n";

				// Restoring the copies stops a numbered or fallback name from being used as the
				// base for the next child.
				this.alfresco_newfilename = temp_filename;
				this.alfresco_newsummary = temp_summary;
			}
		}
	}

	/**
	 * Sends the Atom entry built from the current per-file fields to the entry endpoint for the
	 * given id and returns the HTTP status code. return_status holds the response text afterwards,
	 * whatever the status.
	 */
	private int renameFile(String alfresco_file_uuid) {

		final DefaultHttpClient client = new DefaultHttpClient();

		try {

			String creds = this.alfresco_username + ":" + this.alfresco_password;
			final HttpPut http_put = new HttpPut("http://" + this.alfresco_host + (this.alfresco_port != null ? ":" + this.alfresco_port : "")
					+ "/alfresco/api/-default-/public/cmis/versions/1.1/atom/entry?id=" + alfresco_file_uuid);

			String contentType = "application/atom+xml;type=entry;charset=UTF-8";
			http_put.setHeader("Content-type", contentType);

			http_put.setEntity(new StringEntity(getRenameFileXML(this.alfresco_newfilename, this.alfresco_newsummary, this.alfresco_newtitle, this.alfresco_newauthor),
					ContentType.create("text/xml", "UTF-8")));
			http_put.setHeader("Authorization", "Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
			final HttpResponse response = client.execute(http_put);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
				System.out.println(alfresco_file_uuid + " --> file renamed!!!!!!");
			} else {
				System.out.println("file could not be renamed!!");
			}
			this.return_status = response.toString();
			return response.getStatusLine().getStatusCode();

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}

	}

	/**
	 * Builds the Atom entry for the update: the title element always holds the file name, and a
	 * setAspects block adding cm:titled is appended only when summary, title or author is
	 * non-empty. Each argument must be non-null.
	 */
	private String getRenameFileXML(final String file_name, final String summary, final String title, final String author) {
		final String FILE_NAME = StringEscapeUtils.escapeXml(file_name.replaceAll("\"", "\\\""));
		final String TITLE = StringEscapeUtils.escapeXml(title.replaceAll("\"", "\\\""));
		final String AUTHOR = StringEscapeUtils.escapeXml(author.replaceAll("\"", "\\\""));
		// Drops anything between angle brackets, non-greedily, so "<b>Hi</b> there" becomes "Hi
		// there" before escaping.
		final String STRIPPED = summary.replaceAll("\\<.*?\\>", "");
		final String SUMMARY = StringEscapeUtils.escapeXml(STRIPPED.replaceAll("\"", "\\\""));
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\" xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\" xmlns:alf=\"http://www.alfresco.org\">";
		xml += "<title>" + FILE_NAME + "</title>";
		// With only a summary set, the block holds just the cm:description property; with all
		// three empty no object element is sent and only the name changes.
		if ((title != null && !title.isEmpty()) || (summary != null && !summary.isEmpty()) || (author != null && !author.isEmpty())) {
			xml += "<cmisra:object><cmis:properties><alf:setAspects><alf:aspectsToAdd>P:cm:titled</alf:aspectsToAdd><alf:properties>";
			if (summary != null && !summary.isEmpty()) {
				xml += "<cmis:propertyString propertyDefinitionId=\"cm:description\" queryName=\"cm:description\"><cmis:value>" + SUMMARY + "</cmis:value>"
						+ "</cmis:propertyString>";
			}
			if (title != null && !title.isEmpty()) {
				xml += "<cmis:propertyString propertyDefinitionId=\"cm:title\" queryName=\"cm:title\"><cmis:value>" + TITLE + "</cmis:value>" + "</cmis:propertyString>";
			}
			if (author != null && !author.isEmpty()) {
				xml += "<cmis:propertyString propertyDefinitionId=\"cm:author\" queryName=\"cm:author\"><cmis:value>" + AUTHOR + "</cmis:value>"
						+ "</cmis:propertyString>";
			}
			xml += "</alf:properties></alf:setAspects></cmis:properties></cmisra:object>";
		}
		xml += "</entry>";
		return xml;

	}

	@Override
	protected void executeConnector() throws Exception {
		// The folder id must be resolved first, since the children query is keyed by id, not by
		// path.
		Connect2Object(getObjectUUID(root_folder_path));

	}

	@Override
	protected List<ConnectorError> validateValues() {
		return null;
	}

	/**
	 * Returns "File Renamed!!!!\n" after the last successful rename, and stays null when the
	 * folder has no matching children.
	 */
	public String getStatus() {
		return return_status;
	}

	public void setAlfresco_newfilename(String alfresco_newfilename) {
		this.alfresco_newfilename = alfresco_newfilename;
	}

	public void setAlfresco_newauthor(String alfresco_newauthor) {
		this.alfresco_newauthor = alfresco_newauthor;
	}

	public void setAlfresco_password(String alfresco_password) {
		this.alfresco_password = alfresco_password;
	}

	public void setAlfresco_newsummary(String alfresco_newsummary) {
		this.alfresco_newsummary = alfresco_newsummary;
	}

	public void setAlfresco_host(String alfresco_host) {
		this.alfresco_host = alfresco_host;
	}

	public void setAlfresco_username(String alfresco_username) {
		this.alfresco_username = alfresco_username;
	}

	public void setAlfresco_newtitle(String alfresco_newtitle) {
		this.alfresco_newtitle = alfresco_newtitle;
	}

	public void setAlfresco_port(String alfresco_port) {
		this.alfresco_port = alfresco_port;
	}

	public void setRoot_folder_path(String root_folder_path) {
		this.root_folder_path = root_folder_path;
	}

}
