// A small stand-in for an Alfresco server: the three calls of its CMIS 1.1 AtomPub API that Renamefile makes, served over a local
// folder (sub-folders are folders, files are documents). Run it with: java stubs/AlfrescoStub.java <port> <folder>
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AlfrescoStub {

	private static final String PREFIX = "/alfresco/api/-default-/public/cmis/versions/1.1/atom/";
	private static final String NAMESPACES = " xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\""
			+ " xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\"";

	// an object's id is its index here; a renamed file keeps its place
	private final List<File> objects = new ArrayList<File>();
	private final Map<Integer, Map<String, String>> properties = new HashMap<Integer, Map<String, String>>();
	private final File root;

	AlfrescoStub(final File root) {
		this.root = root;
	}

	public static void main(final String[] args) throws Exception {
		final AlfrescoStub stub = new AlfrescoStub(new File(args[1]));
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext(PREFIX, stub::handle);
		server.start();
		System.out.println("Alfresco stand-in on http://localhost:" + args[0] + " over " + args[1]);
	}

	/**
	 * This stub reads no credentials and serves every request, unlike Alfresco, which answers 401
	 * to a request without valid authentication.
	 */
	private void handle(final HttpExchange exchange) {
		try {
			final String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(PREFIX.length());
			final Map<String, String> query = new HashMap<String, String>();
			for (final String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
				final int equals = pair.indexOf('=');
				query.put(pair.substring(0, Math.max(equals, 0)), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
			final File object = call.equals("GET path") ? new File(this.root, query.get("path")) : object(query.get("id"));
			if (call.equals("GET path") && object.isDirectory()) {
				reply(exchange, 200, entry(object, NAMESPACES));
			} else if (call.equals("GET children") && object.isDirectory()) {
				final File[] children = object.listFiles();
				Arrays.sort(children);
				final StringBuilder feed = new StringBuilder("<atom:feed" + NAMESPACES + ">");
				for (final File child : children) {
					feed.append(entry(child, ""));
				}
				reply(exchange, 200, feed.append("</atom:feed>").toString());
			} else if (call.equals("PUT entry") && object.isFile()) {
				reply(exchange, rename(Integer.parseInt(query.get("id")), exchange), "");
			} else {
				reply(exchange, 404, "");
			}
		} catch (final Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	private File object(final String id) {
		final int index = id != null && id.matches("\\d+") ? Integer.parseInt(id) : -1;
		return index >= 0 && index < this.objects.size() ? this.objects.get(index) : new File("");
	}

	private int rename(final int id, final HttpExchange exchange) throws Exception {
		final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
		final String name = document.getElementsByTagName("title").item(0).getTextContent();
		final File file = this.objects.get(id);
		final File renamed = new File(file.getParentFile(), name);
		if (name.contains("/") || (renamed.exists() && !renamed.equals(file)) || !file.renameTo(renamed)) {
			return 409;
		}
		this.objects.set(id, renamed);
		final NodeList values = document.getElementsByTagName("cmis:propertyString");
		for (int i = 0; i < values.getLength(); i++) {
			final Element value = (Element) values.item(i);
			this.properties.computeIfAbsent(id, key -> new HashMap<String, String>()).put(value.getAttribute("propertyDefinitionId"),
					value.getTextContent());
		}
		return 201;
	}

	private String entry(final File file, final String namespaces) {
		if (!this.objects.contains(file)) {
			this.objects.add(file);
		}
		final int id = this.objects.indexOf(file);
		// Entries carry only the object id and the string properties set through PUT, whereas
		// Alfresco's entries also list other CMIS properties such as cmis:name.
		final StringBuilder entry = new StringBuilder("<atom:entry" + namespaces + "><atom:title>" + escape(file.getName())
				+ "</atom:title><cmisra:object><cmis:properties><cmis:propertyId propertyDefinitionId=\"cmis:objectId\"><cmis:value>"
				+ (file.isFile() ? "workspace://SpacesStore/" : "") + id + "</cmis:value></cmis:propertyId>");
		for (final Map.Entry<String, String> property : this.properties.getOrDefault(id, new HashMap<String, String>()).entrySet()) {
			entry.append("<cmis:propertyString propertyDefinitionId=\"" + escape(property.getKey()) + "\"><cmis:value>"
					+ escape(property.getValue()) + "</cmis:value></cmis:propertyString>");
		}
		return entry.append("</cmis:properties></cmisra:object></atom:entry>").toString();
	}

	private static String escape(final String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(final HttpExchange exchange, final int status, final String body) throws Exception {
		final byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/atom+xml;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
