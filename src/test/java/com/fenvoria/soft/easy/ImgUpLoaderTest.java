package com.fenvoria.soft.easy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class ImgUpLoaderTest extends AppTestBase {
	LoginFrame lf;
	String token;

	@Before
	public void logIn() {
		lf = loginAs("zhangsan", "Pass1234");
		mainFrame();
		token = lf.getToken();
	}

	@Test
	public void failedUploadResumesFromWhatFileUpHolds() throws Exception {
		String dir = record(lf, "SU12345678", 3);
		int frames = rows("select * from file_all").size();
		assertTrue(ImgUpLoader.sendFile(dir + "/image0001.jpg", "SU12345678", "10", "zhangsan", token));
		assertFalse(ImgUpLoader.sendDirFiles(dir, "zhangsan", "not-a-token"));
		assertEquals(1, rows("select * from file_up").size());
		stored(new File(dir).getName() + "/image0001.jpg").delete();
		assertTrue(ImgUpLoader.sendDirFiles(dir, "zhangsan", token));
		assertFalse(stored(new File(dir).getName() + "/image0001.jpg").exists());
		assertEquals(frames - 1, storedFrames(dir));
		assertEquals(frames, rows("select * from file_up").size());
		assertEquals(1, rows("select * from file_mp4").size());
	}

	@Test
	public void videoRequestRules() throws Exception {
		String dir = record(lf, "SU12345678", 1);
		assertFalse(async(() -> ImgUpLoader.runFfmpeg(dir, "zhangsan", token)).get(10, TimeUnit.SECONDS));
		assertTrue(ImgUpLoader.sendFile(dir + "/image0001.jpg", "SU12345678", "10", "zhangsan", token));
		Future<Boolean> refused = async(() -> ImgUpLoader.runFfmpeg(dir, "zhangsan", "not-a-token"));
		answer("请求失败：", 0);
		assertFalse(refused.get(10, TimeUnit.SECONDS));
		String mp4 = ConfigStaStr.httpUrlStrChangeMP4;
		ConfigStaStr.httpUrlStrChangeMP4 = "http://localhost:" + freePort() + "/";
		Future<Boolean> unanswered = async(() -> ImgUpLoader.runFfmpeg(dir, "zhangsan", token));
		answer("请求失败：", 0);
		assertFalse(unanswered.get(10, TimeUnit.SECONDS));
		ConfigStaStr.httpUrlStrChangeMP4 = mp4;
		assertEquals(0, rows("select * from file_mp4").size());
		assertTrue(ImgUpLoader.runFfmpeg(dir, "zhangsan", token));
		assertEquals("[[" + dir + "]]", rows("select file_path from file_mp4").toString());
		// 已转换的录屏不再请求：无效 token 也不会被拒
		assertTrue(async(() -> ImgUpLoader.runFfmpeg(dir, "zhangsan", "not-a-token")).get(10, TimeUnit.SECONDS));
	}

	@Test
	public void missingFrameDropsTheRecordingsRecords() throws Exception {
		String dir = record(lf, "SU12345678", 2);
		new File(dir, "image0002.jpg").delete();
		Future<Boolean> sent = async(() -> ImgUpLoader.sendDirFiles(dir, "zhangsan", token));
		answer("文件不存在", 0);
		assertFalse(sent.get(10, TimeUnit.SECONDS));
		assertEquals(0, rows("select * from file_all").size() + rows("select * from file_up").size());
	}
}
