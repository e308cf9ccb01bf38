/*
 * Shows a window listing screen-recording folders that the local SQLite database holds but has not
 * marked as uploaded, and lets the user delete, upload or clear them. The constructor builds the
 * table and buttons, wires the listeners, loads rows with getDataFromConfigDb and only then shows
 * the window. Each button handler confirms with a dialog, then acts through ImgUpLoader, MySqlite3
 * or the delete helpers, and reloads the table from the database. The username and token read from
 * the login frame are passed on every upload.
 */
package com.fenvoria.soft.easy;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class UpLoadListPanel extends CenterFrame
{
	private JTable jtble;
	private DefaultTableModel tableModel;
	/**
	 * Header texts for the four columns; their order must match the four columns selected by the
	 * query in getDataFromConfigDb.
	 */
	private String[] tableHeadStr = { "录屏路径","文件数量","文件类型","创建时间" };
	private JScrollPane jscrollPane;
	private JPanel btnPanel;
	private JButton btn_remove, btn_upload, btn_upload_all,btn_upload_clear;
	private String username;
	private String token;

	public UpLoadListPanel(LoginFrame loginFrame)
	{
		this.username=loginFrame.getUserName();
		this.token=loginFrame.getToken();
		JPanel mainPanel = new JPanel(new BorderLayout());
		int width = 750;
		int height = 600;
		setTitle("示例公司车载软件管理终端PC版V1.1");
		setCenter(width, height);
		// Created with zero rows and generic column names; the loop below replaces the header
		// labels.
		tableModel = new DefaultTableModel(0, tableHeadStr.length);
		jtble = new JTable(tableModel)
		{
			// Every cell is read-only, so the table serves only for display and selection.
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		for (int i = 0; i < tableHeadStr.length; i++)
		{
			jtble.getColumnModel().getColumn(i).setHeaderValue(tableHeadStr[i]);
		}

		jscrollPane = new JScrollPane(jtble);
		jscrollPane.setAutoscrolls(true);
		btnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		btn_remove = new JButton("删除录屏");
		btn_upload = new JButton("上传选中");
		btn_upload_all = new JButton("全部上传");
		btn_upload_clear=new JButton("清空本地记录");
		btnPanel.add(btn_remove);
		btnPanel.add(btn_upload);
		btnPanel.add(btn_upload_all);
		btnPanel.add(btn_upload_clear);
		setLayout(new BorderLayout());
		mainPanel.add(btnPanel, BorderLayout.NORTH);
		mainPanel.add(jscrollPane, BorderLayout.CENTER);
		add(mainPanel);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		initBtn();
		getDataFromConfigDb();// 设置数据库中的数据

		setVisible(true);
	}

	/**
	 * Clears the table, then adds one row per folder. The query keeps file_all rows whose path
	 * joined with file_id has no match in file_up, groups them by folder, and yields the path,
	 * file count, software name and earliest creation time, with the newest folder first.
	 */
	public void getDataFromConfigDb()
	{
		removeAllData();// 重新装载数据
		// 从数据库中获取尚未上传的录屏记录
		String sql = "select distinct file_path,count(*),soft_name,min(cretime)  as cretime from file_all "
				+ " where file_path||file_id not in (select distinct file_path||file_id from file_up)"
				+ " group by file_path order by cretime desc ";

		ArrayList<ArrayList<String>> arr = MySqlite3.getRes(sql, ConfigStaStr.dbPath);
		Vector<Vector<String>> vecFileAll = new Vector<Vector<String>>();
		for (Iterator<ArrayList<String>> iterator = arr.iterator(); iterator.hasNext();)
		{
			ArrayList<String> row = iterator.next();
			Iterator<String> itRow = row.listIterator();
			Vector<String> vec = new Vector<String>();
			while (itRow.hasNext())
			{
				String str = itRow.next();
				vec.add(str);
			}
			vecFileAll.add(vec);
		}
		// @向表格中加入数据
		addRowData(vecFileAll);

	}

	private void addRowData(Vector<Vector<String>> vec)
	{
		for (int i = 0; i < vec.size(); i++)
		{
			tableModel.addRow(vec.get(i));
		}
	}

	private void removeAllData()
	{
		// Removes from the top until empty, because the row count shrinks on each pass.
		while (tableModel.getRowCount() > 0)
		{
			tableModel.removeRow(0);
		}
	}

	/**
	 * Returns the first-column path of the lowest selected row, or an empty string when nothing is
	 * selected, which every caller treats as a signal to do nothing.
	 */
	private String getSelectStr()
	{
		if (jtble.getSelectedRowCount() == 0)
		{
			return "";
		}

		int row = jtble.getSelectedRow();
		String dirPath = jtble.getValueAt(row, 0).toString();
		return dirPath;
	}

	/**
	 * 初始化按钮
	 */
	private void initBtn()
	{

		btn_remove.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String dirPath = getSelectStr();
				if (dirPath.length() == 0)
				{
					return;
				}
				int result = JOptionPane.showConfirmDialog(null, "是否删除？", "提醒", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				if (result != JOptionPane.YES_OPTION)
				{
					return;
				}
				boolean res = deleteAllFile(dirPath);
				// The database records are removed even when deleting the files failed, so the
				// folder drops out of the list either way.
				ImgUpLoader.deleteFromDb(dirPath);
				if (res)
				{
					JOptionPane.showMessageDialog(null, "删除成功");
				} else
				{
					JOptionPane.showMessageDialog(null, "删除失败");
				}

				getDataFromConfigDb();// 更新数据

			}
		});

		btn_upload.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String dirPath = getSelectStr();
				if (dirPath.length() == 0)
				{
					return;
				}
				int result = JOptionPane.showConfirmDialog(null, "是否上传？", "提醒", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				if (result != JOptionPane.YES_OPTION)
				{
					return;
				}
				boolean res = ImgUpLoader.sendDirFiles(dirPath,username,token);
				if (res)
				{
					JOptionPane.showMessageDialog(null, "上传完成");
				} else
				{
					JOptionPane.showMessageDialog(null, "上传失败");
				}
				getDataFromConfigDb();// 更新数据
			}
		});

		btn_upload_all.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{

				int result = JOptionPane.showConfirmDialog(null, "是否全部上传？", "提醒", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				if (result != JOptionPane.YES_OPTION)
				{
					return;
				}

				boolean res = true;
				// Always uploads row 0 and removes it on success, so the next folder moves up to
				// row 0. The first failure stops the loop and leaves the remaining rows; with
				// three rows where the second fails, one row is removed and the loop ends.
				while (tableModel.getRowCount() > 0)
				{
					String dirPath = jtble.getValueAt(0, 0).toString();
					res = ImgUpLoader.sendDirFiles(dirPath,username,token);
					if (!res)
					{
						JOptionPane.showMessageDialog(null, "上传失败");
						break;
					}
					tableModel.removeRow(0);
				}
				if (res)
				{
					JOptionPane.showMessageDialog(null, "上传完成");
				}
				// The table is rebuilt from the database, so the rows removed above are replaced
				// by whatever the query now returns.
				getDataFromConfigDb();// 更新数据
			}
		});

		
		btn_upload_clear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				int result = JOptionPane.showConfirmDialog(null, "即将清空本地全部录屏记录，是否继续？", "提醒", JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE);
				if (result!=JOptionPane.YES_OPTION)
				{
					return;
				}
				
				String sql = "delete from file_all";
				MySqlite3.doUpdate(sql,ConfigStaStr.dbPath);
				sql = "delete from file_up";
				MySqlite3.doUpdate(sql,ConfigStaStr.dbPath);
				sql = "delete from file_mp4";
				MySqlite3.doUpdate(sql,ConfigStaStr.dbPath);
				// Reloading after the three deletes leaves the table empty before the cache files
				// are removed.
				getDataFromConfigDb();
				File fileTmp=new File(ConfigStaStr.cachePath);
				if(fileTmp.exists())
				{
					File[] fs=fileTmp.listFiles();
					for(int i=0;i<fs.length;i++)
					{
						// Each cache entry goes to the directory helper, which returns false for
						// plain files, so only subfolders whose contents can all be deleted are
						// removed.
						deleteAllFile(fs[i]);
					}
				}
				JOptionPane.showMessageDialog(null, "已清空");
			}
		});
	}

	/**
	 * Deletes the direct children of a folder, stopping at the first one that fails, then deletes
	 * the folder itself. A child that is a non-empty folder cannot be deleted this way and makes
	 * the call return false. A folder holding two images returns true after three deletes; a path
	 * that is not a folder returns false at once.
	 */
	public static boolean deleteAllFile(String dirPath)
	{
		File fs = new File(dirPath);
		if (!fs.isDirectory())
		{
			return false;
		}

		File[] farr = fs.listFiles();
		boolean can = true;
		for (int i = 0; i < farr.length; i++)
		{
			can = farr[i].delete();
			if (!can)
			{
				System.out.println("删除文件失败" + farr[i].getName());
				break;
			}
		}
		if (!can)
		{
			System.out.println("删除子文件失败" + dirPath);
			return false;
		} else
		{
			can = fs.delete();
			return can;
		}

	}
	
	/**
	 * 删除此fs文件夹下所有，并删除此文件夹
	 */
	public static boolean deleteAllFile(File fs)
	{
		
		// Follows the same steps as the String version, but takes a File and prints its absolute
		// path on failure.
		if (!fs.isDirectory())
		{
			return false;
		}

		File[] farr = fs.listFiles();
		boolean can = true;
		for (int i = 0; i < farr.length; i++)
		{
			can = farr[i].delete();
			if (!can)
			{
				System.out.println("删除文件失败" + farr[i].getName());
				break;
			}
		}
		if (!can)
		{
			System.out.println("删除子文件失败" + fs.getAbsolutePath());
			return false;
		} else
		{
			can = fs.delete();
			return can;
		}

	}

}
