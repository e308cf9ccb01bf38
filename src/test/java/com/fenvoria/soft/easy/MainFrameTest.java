package com.fenvoria.soft.easy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

public class MainFrameTest extends AppTestBase {
	LoginFrame lf;
	MainFrame main;
	JTable table;
	ImagePanel imagePanel;

	@Before
	public void openMainWindow() {
		lf = loginAs("zhangsan", "Pass1234");
		main = mainFrame();
		table = all(main, JTable.class).get(0);
		imagePanel = all(main, ImagePanel.class).get(0);
	}

	void query(String vehicleNo, String vin) {
		List<JTextField> fields = all(main, JTextField.class);
		onEdt(() -> {
			fields.get(0).setText(vehicleNo);
			fields.get(1).setText(vin);
		});
		click(main, "查询");
	}

	String selectVehicle(int row) {
		query("su12345678", "");
		waitFor("the query's rows", 10, () -> table.getRowCount() == 2);
		onEdt(() -> {
			table.setRowSelectionInterval(row, row);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
		});
		return all(main, JTextField.class).get(2).getText();
	}

	void startCapture() {
		selectVehicle(0);
		click(main, "开始截屏");
		answer("即将开始截屏", 0);
		waitFor("two frames", 20, () -> imagePanel.getImgCount() >= 2);
	}

	@Test
	public void softwareTypesFillTheBox() {
		JComboBox<?> box = all(main, JComboBox.class).get(0);
		assertEquals(3, box.getItemCount());
		assertEquals("10-仪表软件", box.getItemAt(0));
	}

	@Test
	public void queryFillsTableAndClickSelectsVehicle() {
		assertEquals("SU12345678", selectVehicle(1));
		assertEquals("SU12345678 KLQ6129 DD20260002 整车控制器升级",
				table.getValueAt(1, 0) + " " + table.getValueAt(1, 1) + " " + table.getValueAt(1, 2) + " " + table.getValueAt(1, 3));
		query("", "lkz9z8y7x6w5v4u30");
		waitFor("the VIN query's row", 10, () -> table.getRowCount() == 1 && "SU87654321".equals(table.getValueAt(0, 0)));
		assertEquals("", all(main, JTextField.class).get(2).getText());
	}

	@Test
	public void queryRefusals() {
		query("SU1234*678", "");
		answer("不能有 * % 特殊字符", 0);
		query("", "LKZ1A2B3C4D5E%F70");
		answer("不能有 * % 特殊字符", 0);
		query("SU1234", "LKZ1A2B3C4");
		answer("车号不能少于8位", 0);
		query("SU99999999", "");
		answer("未查询到数据", 0);
		lf.setToken("not-a-token");
		query("SU12345678", "");
		assertTrue(answer("请求失败：", 0).length() > "请求失败：".length());
		assertEquals(0, table.getRowCount());
	}

	@Test
	public void startCaptureRecordsFrames() {
		click(main, "开始截屏");
		answer("录屏前需选中具体车号", 0);
		startCapture();
		click(main, "开始截屏");
		answer("已经录制了", 0);
		String dir = imagePanel.getImgPath();
		assertTrue(new File(dir, "image0001.jpg").isFile());
		assertEquals("[[" + dir + ", SU12345678, 10, 仪表软件]]",
				rows("select distinct file_path,vehicle_no,soft_code,soft_name from file_all").toString());
	}

	@Test
	public void debuggingStartsCaptureAndUploadsFile() throws Exception {
		byte[] data = "flash image bytes".getBytes();
		Files.write(new File("flash.bin").toPath(), data);
		Files.write(new File("empty.bin").toPath(), new byte[3]);
		selectVehicle(0);
		click(main, "开始调试(上传文件、启动录屏)");
		answer("待烧录的软件", 0);
		answer("即将开始截屏", 0);
		chooseFile(new File("flash.bin"));
		answer("上传文件成功", 0);
		assertArrayEquals(data, Files.readAllBytes(stored("soft_files/SU12345678/flash.bin").toPath()));
		assertTrue(imagePanel.getStartShot() && imagePanel.getImgCount() > 0);

		click(main, "开始调试(上传文件、启动录屏)");
		chooseFile(new File("empty.bin"));
		answer("烧录文件为空", 0);
		assertFalse(stored("soft_files/SU12345678/empty.bin").exists());
	}

	@Test
	public void stopUploadsFramesAndAsksForVideo() {
		startCapture();
		click(main, "结束调试");
		String dir = imagePanel.getImgPath();
		answer("是否上传本次截屏", 0);
		answer("流量", 0);
		answer("上传完成", 0);
		int frames = rows("select * from file_all").size();
		assertEquals(frames, storedFrames(dir));
		assertEquals(frames, rows("select * from file_up where file_path='" + dir + "'").size());
		assertEquals("[[" + dir + "]]", rows("select file_path from file_mp4").toString());
	}

	@Test
	public void declinedUploadOffersToResumeEarlierRecording() throws Exception {
		String earlier = record(lf, "SU87654321", 2);
		assertTrue(ImgUpLoader.sendFile(earlier + "/image0001.jpg", "SU87654321", "10", "zhangsan", lf.getToken()));
		startCapture();
		String dir = imagePanel.getImgPath();
		click(main, "结束调试");
		answer("是否上传本次截屏", 1);
		answer("是否续传上次同意上传的截屏", 0);
		answer("建议您后续", 0);
		assertEquals(frames(earlier), storedFrames(earlier));
		assertEquals("[[" + earlier + "]]", rows("select file_path from file_mp4").toString());
		assertEquals(0, storedFrames(dir));
	}

	@Test
	public void refusedOrUnansweredRequestsShowAnError() throws Exception {
		String token = lf.getToken(), none = "http://localhost:" + freePort() + "/";
		Files.write(new File("flash.bin").toPath(), "flash image bytes".getBytes());
		lf.setToken("not-a-token");
		Future<MainFrame> refused = async(() -> new MainFrame(lf));
		answer("请求失败：token无效", 0);
		MainFrame m = refused.get(10, TimeUnit.SECONDS);
		onEdt(() -> all(m, JTextField.class).get(2).setText("SU12345678"));
		click(m, "开始截屏");
		answer("需先选中具体软件类型", 0);
		lf.setToken(token);
		ConfigStaStr.httpUrlStrgetSoftList = none;
		Future<MainFrame> unanswered = async(() -> new MainFrame(lf));
		answer("请求失败：", 0);
		assertEquals(0, all(unanswered.get(10, TimeUnit.SECONDS), JComboBox.class).get(0).getItemCount());

		ConfigStaStr.httpUrlStrSendFile = ConfigStaStr.httpUrlStrSendImg = none;
		selectVehicle(0);
		click(main, "开始调试(上传文件、启动录屏)");
		answer("待烧录的软件", 0);
		answer("即将开始截屏", 0);
		chooseFile(new File("flash.bin"));
		answer("请求失败：", 0);
		click(main, "结束调试");
		answer("是否上传本次截屏", 0);
		answer("流量", 0);
		answer("上传失败", 0);
	}

	@Test
	public void captureStopsAtLimitAndAsksToUpload() throws Exception {
		Field max = ImagePanel.class.getDeclaredField("maxCount");
		max.setAccessible(true);
		max.setInt(imagePanel, 2);
		selectVehicle(0);
		click(main, "开始截屏");
		answer("即将开始截屏", 0);
		answer("超过最大录屏数：2", 0);
		String dir = imagePanel.getImgPath();
		answer("是否上传本次截屏", 0);
		answer("流量", 0);
		answer("上传完成", 0);
		assertFalse(imagePanel.getStartShot());
		assertEquals(rows("select * from file_all").size(), storedFrames(dir));
		assertEquals(1, rows("select * from file_mp4").size());
	}
}
