package com.fenvoria.soft.easy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class HttpToolsTest extends AppTestBase {

	@Test
	public void downLoadFileAndGetData() throws Exception {
		byte[] data = "stored on the service".getBytes();
		stored("dl").mkdirs();
		Files.write(stored("dl/a.txt").toPath(), data);
		assertTrue(new HttpFileTool().downLoadFile(base + "dl/a.txt", "a.txt"));
		assertArrayEquals(data, Files.readAllBytes(new File("a.txt").toPath()));
		assertFalse(new HttpFileTool().downLoadFile(base + "dl/none.txt", "none.txt"));
		assertEquals("stored on the service", MyHttpClient.getData(base + "dl/a.txt"));
	}

	@Test
	public void handBuiltMultipartUpload() throws Exception {
		String[][] login = { { "username", "lisi" }, { "password", MyMD5.md5Encode("lisi2026") } };
		String token = new MyJsonObject(MyHttpClient.postData(ConfigStaStr.httpUrlStrLoginTest, login)).getJobject().getAsString("data");
		byte[] data = "firmware\r\n--not a boundary".getBytes();
		File f = new File("fw.bin");
		Files.write(f.toPath(), data);
		String answer = new HttpFileTool("soft_code,vehicle_no,username,filename,token,soft_file_type_code",
				"20,SU87654321,lisi,fw.bin," + token + ",10", f, ConfigStaStr.httpUrlStrSendFile).sendFile();
		assertEquals("success", new MyJsonObject(answer).getRst());
		assertArrayEquals(data, Files.readAllBytes(stored("soft_files/SU87654321/fw.bin").toPath()));
		assertEquals("", new HttpFileTool("soft_code,vehicle_no", "20", f, ConfigStaStr.httpUrlStrSendFile).sendFile());
	}

	@Test
	public void unreachableServiceIsLogged() throws Exception {
		StringWriter log = new StringWriter();
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		String url = "http://localhost:" + freePort() + "/VehicleSoft/GetSoftType";
		assertEquals("", MyHttpClient.postData(url, new String[0][0]));
		assertTrue(log.toString(), log.toString().contains(url + "报错"));
	}

	@Test
	public void idsAreUniqueMd5() {
		String a = IDCreater.getId();
		assertTrue(a.matches("[0-9a-f]{32}"));
		assertNotEquals(a, IDCreater.getId());
	}
}
