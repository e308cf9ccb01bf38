package com.fenvoria.soft.easy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JTable;

import org.junit.Before;
import org.junit.Test;

public class UpLoadListPanelTest extends AppTestBase {
	LoginFrame lf;

	@Before
	public void logIn() {
		lf = loginAs("zhangsan", "Pass1234");
		mainFrame();
	}

	/** 主窗口的“缓存序列” */
	JTable openList() {
		click(mainFrame(), "缓存序列");
		waitFor("the cached recordings window", 10, () -> showing(UpLoadListPanel.class).size() > 0);
		return all(showing(UpLoadListPanel.class).get(0), JTable.class).get(0);
	}

	@Test
	public void listsPendingRecordingsAndDeletesOne() throws Exception {
		String dir = record(lf, "SU12345678", 2);
		JTable table = openList();
		assertEquals(1, table.getRowCount());
		assertEquals(dir, table.getValueAt(0, 0));
		assertEquals(String.valueOf(frames(dir)), table.getValueAt(0, 1));
		assertEquals("仪表软件", table.getValueAt(0, 2));
		onEdt(() -> table.setRowSelectionInterval(0, 0));
		click(table.getTopLevelAncestor(), "删除录屏");
		answer("是否删除", 0);
		answer("删除成功", 0);
		assertFalse(new File(dir).exists());
		assertEquals(0, frames(dir));
		assertEquals(0, table.getRowCount());
	}

	@Test
	public void uploadsSelectedThenAll() throws Exception {
		String first = record(lf, "SU12345678", 1);
		String second = record(lf, "SU87654321", 1);
		JTable table = openList();
		int row = first.equals(table.getValueAt(0, 0)) ? 0 : 1;
		onEdt(() -> table.setRowSelectionInterval(row, row));
		click(table.getTopLevelAncestor(), "上传选中");
		answer("是否上传", 0);
		answer("上传完成", 0);
		assertEquals(frames(first), storedFrames(first));
		assertEquals(0, storedFrames(second));
		assertEquals(second, table.getValueAt(0, 0));
		click(table.getTopLevelAncestor(), "全部上传");
		answer("是否全部上传", 0);
		answer("上传完成", 0);
		assertEquals(frames(second), storedFrames(second));
		assertEquals(2, rows("select * from file_mp4").size());
		assertEquals(0, table.getRowCount());
	}

	@Test
	public void clearDeletesAllRecordsAndFolders() throws Exception {
		String uploaded = record(lf, "SU12345678", 1);
		assertTrue(ImgUpLoader.sendDirFiles(uploaded, "zhangsan", lf.getToken()));
		record(lf, "SU87654321", 1);
		JTable table = openList();
		click(table.getTopLevelAncestor(), "清空本地记录");
		answer("即将清空本地全部录屏记录", 0);
		answer("已清空", 0);
		assertEquals("[[0, 0, 0]]", rows("select (select count(*) from file_all),(select count(*) from file_up),(select count(*) from file_mp4)").toString());
		assertEquals(0, new File(ConfigStaStr.cachePath).list().length);
		assertEquals(0, table.getRowCount());
	}
}
