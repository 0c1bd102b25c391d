package com.renvorio.doforms.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvorio.doforms.android.utilities.HttpConnUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import server.Server;

/**
 * The app's transport (HttpConnUtil, used as TestAccountTask, the form download, InstanceUploaderTask
 * and GetDataTask use it) reaching the local server (stubs/server) through the JVM settings only:
 * the hosts file maps the *.example names to 127.0.0.1, the trust store holds the server's certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerReachTest {
	private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
			+ "<h:head><h:title>Inspection</h:title><model><instance><data id=\"F1\" version=\"3\">"
			+ "<start/><end/><mobilekey/><projectkey/><site/></data></instance></model></h:head><h:body/></h:html>";
	private static File store;
	private static Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		store = Files.createTempDirectory("store").toFile();
		write("accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\n");
		write("devices/M1.properties", "account=Acme\nmobileNumber=5551234\npin=1234\n");
		write("accounts/Beta/account.properties", "email=b@beta.example\npassword=pw\n");
		write("devices/M2.properties", "account=Beta\nmobileNumber=5559876\npin=4321\n");
		write("accounts/Acme/forms/Field/Inspection.xml", FORM);
		server = Server.start(store, 443);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void connectDownloadSubmitAndListBack() throws Exception {
		// connect by phone number and PIN, as TestAccountTask does
		HttpConnUtil setup = post("https://account-server.example/clientMobileSetup", connect("5551234", "1234"));
		assertEquals(200, setup.getReponseCode());
		String key = new JSONObject(setup.getOuputStr()).getString("MobileKey");
		assertEquals("M1", key);

		// the form list and the form (its instance gets the mobile key)
		HttpConnUtil list = get("https://app-server.example/formList?id=" + key);
		assertEquals(200, list.getReponseCode());
		Element form = (Element) xml(list.getOuputStr()).getElementsByTagName("form").item(0);
		assertEquals("F1", form.getAttribute("formId"));
		assertEquals("Inspection", form.getAttribute("formName"));
		HttpConnUtil formXml = get(form.getAttribute("url"));
		assertEquals(200, formXml.getReponseCode());
		assertTrue(formXml.getOuputStr().contains("<mobilekey>M1</mobilekey><projectkey>Field</projectkey>"));

		// a filled-in instance sent as InstanceUploaderTask sends it: first post, then completed
		File instance = new File(store, "upload.xml");
		Files.writeString(instance.toPath(), "<?xml version='1.0' ?><data id=\"F1\"><start>2024-03-04T09:00:00</start>"
				+ "<end>2024-03-04T09:30:00</end><mobilekey>M1</mobilekey><projectkey>Field</projectkey><site>North</site></data>");
		HttpConnUtil first = upload(instance, "", null, String.valueOf((double) instance.length()));
		assertEquals(201, first.getReponseCode());
		String smsKey = new JSONObject(first.getOuputStr()).getString("smskey");
		assertEquals(201, upload(instance, smsKey, "true", String.valueOf(instance.length())).getReponseCode());

		// listed back by GetDataTask's query, and the record downloaded from its url
		HttpConnUtil found = post("https://app-host.example/getDataRecordList", new JSONStringer().object()
				.key("mobilekey").value(key).key("projectkey").value("Field").key("formkey").value("Inspection")
				.key("question").value("site").key("answer").value("North").key("question1").value("").key("answer1").value("")
				.endObject().toString());
		assertEquals(200, found.getReponseCode());
		Element record = (Element) xml(found.getOuputStr()).getElementsByTagName("record").item(0);
		assertEquals(smsKey, record.getAttribute("id"));
		HttpConnUtil data = get(record.getAttribute("url"));
		assertEquals(200, data.getReponseCode());
		assertTrue(data.getOuputStr().contains("<site>North</site>"));
	}

	@Test
	public void wrongPinIsRefusedAndAnAccountIsPaidOnlyByTheAdminCall() throws Exception {
		assertEquals(918, post("https://account-server.example/clientMobileSetup", connect("5559876", "0000")).getReponseCode());
		HttpConnUtil unpaid = post("https://account-server.example/clientMobileSetup", connect("5559876", "4321"));
		assertEquals("false", new JSONObject(unpaid.getOuputStr()).getString("isPaidAccount"));
		server.setPaid("Beta", true);
		HttpConnUtil paid = post("https://account-server.example/clientMobileSetup", connect("5559876", "4321"));
		assertEquals("true", new JSONObject(paid.getOuputStr()).getString("isPaidAccount"));
	}

	@Test
	public void aWrongChecksumOrAnUnknownRecordKeyIsRefused() throws Exception {
		File instance = new File(store, "bad.xml");
		Files.writeString(instance.toPath(), "<data id=\"F1\"><mobilekey>M1</mobilekey><site>South</site></data>");
		assertEquals(400, upload(instance, "", null, "1.0").getReponseCode());
		assertEquals(901, upload(instance, "RNOSUCHRECORD", null, String.valueOf((double) instance.length())).getReponseCode());
	}

	private static String connect(String number, String pin) throws Exception {
		return new JSONStringer().object().key("mobilePin").value(pin).key("mobileNickname").value("Bob")
				.key("mobileOsName").value("ANDROID").key("real_timezone").value("-300").key("deviceId").value("dev-1")
				.key("mobileNumber").value(number).endObject().toString();
	}

	private static HttpConnUtil post(String url, String json) throws Exception {
		HttpConnUtil c = new HttpConnUtil(url);
		c.addJsonPart(json);
		c.excecute();
		return c;
	}

	private static HttpConnUtil get(String url) throws Exception {
		HttpConnUtil c = new HttpConnUtil(url, HttpConnUtil.METHOD.GET);
		c.excecute();
		return c;
	}

	@SuppressWarnings("deprecation")
	private static HttpConnUtil upload(File xml, String smsKey, String completed, String checksum) throws Exception {
		HttpConnUtil c = new HttpConnUtil("https://upload-host.example/submission");
		c.addPart("id", new StringBody("M1"));
		c.addPart("smskey", new StringBody(smsKey));
		c.addPart("xml_submission_file", new FileBody(xml, "text/xml"));
		if (completed != null) c.addPart("completed", completed);
		c.addPart("checksum", new StringBody(checksum));
		c.excecute(HttpURLConnection.HTTP_CREATED);
		return c;
	}

	private static org.w3c.dom.Document xml(String s) throws Exception {
		return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
	}

	private static void write(String path, String text) throws Exception {
		File f = new File(store, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}
}
