package com.fenvoria.soft.easy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class LoginFrameTest extends AppTestBase {

	@Test
	public void startOpensLoginWindow() {
		LoginFrame.main(new String[0]);
		waitFor("the login window", 10, () -> showing(LoginFrame.class).size() > 0);
	}

	@Test
	public void enterInPasswordLogsInAndCreatesTables() {
		LoginFrame lf = loginAs("zhangsan", "");
		answer("登录失败", 0);
		JPasswordField pw = all(lf, JPasswordField.class).get(0);
		onEdt(() -> {
			pw.setText("Pass1234");
			pw.dispatchEvent(new KeyEvent(pw, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
		assertTrue(mainFrame().getTitle().endsWith("zhangsan"));
		assertFalse(lf.isShowing());
		assertEquals("[[file_all], [file_mp4], [file_up]]", rows("select name from sqlite_master where type='table' order by name").toString());
	}

	@Test
	public void wrongPasswordOrEmptyNameIsRefused() {
		loginAs("zhangsan", "wrong");
		answer("登录失败", 0);
		loginAs("", "Pass1234");
		answer("登录失败", 0);
		// 空密码不发给服务（替身每个 POST 记一行）
		long posts = stubLog.length();
		loginAs("zhangsan", "");
		answer("登录失败", 0);
		assertEquals(posts, stubLog.length());
		assertNull(showingMain());
		assertFalse(new File("config.db").exists());
	}

	@Test
	public void rememberAccount() throws Exception {
		LoginFrame[] lf = new LoginFrame[1];
		onEdt(() -> lf[0] = new LoginFrame());
		JCheckBox box = all(lf[0], JCheckBox.class).get(0);
		SwingUtilities.invokeLater(box::doClick);
		answer("用户名、密码空，无法保存", 0);
		assertFalse(box.isSelected() || new File("mima.scr").exists());

		fill(lf[0], "zhangsan", "Pass1234");
		onEdt(box::doClick);
		String saved = new String(Files.readAllBytes(new File("mima.scr").toPath()), StandardCharsets.UTF_8);
		assertFalse(saved.contains("zhangsan") || saved.contains("Pass1234"));

		onEdt(() -> lf[0] = new LoginFrame());
		List<JTextField> fields = all(lf[0], JTextField.class);
		assertEquals("zhangsan", fields.get(0).getText());
		assertEquals("Pass1234", fields.get(1).getText());
		onEdt(all(lf[0], JCheckBox.class).get(0)::doClick);
		assertFalse(new File("mima.scr").exists());
	}

	@Test
	public void loginResumesPartUploadsThenAsksForMissingVideos() throws Exception {
		LoginFrame lf = loginAs("zhangsan", "Pass1234");
		mainFrame();
		String part = record(lf, "SU12345678", 2);
		assertTrue(ImgUpLoader.sendFile(part + "/image0001.jpg", "SU12345678", "10", "zhangsan", lf.getToken()));
		String noVideo = record(lf, "SU87654321", 1);
		for (String frame : new File(noVideo).list()) {
			assertTrue(ImgUpLoader.sendFile(noVideo + "/" + frame, "SU87654321", "10", "zhangsan", lf.getToken()));
		}
		assertNull(ImgUpLoader.checkHasNeedRunMp4());
		closeWindows();

		loginAs("zhangsan", "Pass1234");
		answer("是否续传上次同意上传的截屏", 0);
		waitFor("the resumed video request", 30, () -> rows("select * from file_mp4").size() > 0);
		assertEquals("[[" + part + "]]", rows("select file_path from file_mp4").toString());
		assertEquals(frames(part), storedFrames(part));
		closeWindows();

		loginAs("zhangsan", "Pass1234");
		waitFor("the missing video request", 30, () -> rows("select * from file_mp4 where file_path='" + noVideo + "'").size() == 1);
	}
}
