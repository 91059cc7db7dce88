package com.dravonex.spencommand;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;

public class AxmlDecoderTest
{
	@Test
	public void writesTheBinaryManifestAaptMadeAsText() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipFile apk = new ZipFile(System.getProperty("build.dir") + "/resources.ap_");
				InputStream in = apk.getInputStream(apk.getEntry("AndroidManifest.xml"))) {
			in.transferTo(bytes);
		}
		File out = File.createTempFile("manifest", ".xml");
		AxmlDecoder.writeXml(bytes.toByteArray(), out, "<?xml version=\"1.0\"?>");

		String xml = new String(Files.readAllBytes(out.toPath()));
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\"?><manifest "));
		assertTrue(xml, xml.contains(" package=\"com.dravonex.spencommand\""));
		assertTrue(xml, xml.contains("<application ") && xml.endsWith("</application></manifest>"));
	}
}
