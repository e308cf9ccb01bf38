/*
 * Shows a read-only table of change orders fetched from the web. getChangeListFromWeb posts the
 * vehicle number, the VIN and the login frame's token to the order-query URL, checks that the
 * reply's rst is "success", then refills the model from the "data" array. Single-clicking a row
 * hands that row's vehicle number to the top panel, so setTopPanel must be called before the user
 * can click.
 */
package com.fenvoria.soft.easy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * 变更清单表格
 *
 */
public class ChangeListTable extends JPanel {
	private JTable jtble;
	private DefaultTableModel tableModel;
	/**
	 * Column 0 is read back as the vehicle number when a row is clicked, so the vehicle number
	 * header must stay first.
	 */
	private String[] tableHeadStr={"车号","车型","订单号","明细"};
	private JScrollPane jscrollPane;	
	private TopPanel topPanel;
	private LoginFrame loginFrame;
	private MyLoger myloger=new MyLoger(ChangeListTable.class);
	public void setTopPanel(TopPanel topPanel) {
		this.topPanel = topPanel;
	}

	public ChangeListTable(LoginFrame loginFrame){
		this.setBackground(Color.BLUE);
		this.loginFrame=loginFrame;		
		tableModel=new DefaultTableModel(0,tableHeadStr.length);
		//重载JTable 的isCellEditable函数，使表格不可编辑
		jtble=new  JTable(tableModel){
			@Override
			public boolean isCellEditable(int row,int column){
				return false;
			}
		};
		//设置表头
		for (int i = 0; i < tableHeadStr.length; i++) {
			jtble.getColumnModel().getColumn(i).setHeaderValue(tableHeadStr[i]);			
		}
		
		jtble.getColumnModel().getColumn(3).setPreferredWidth(10);	
		
		jtble.addMouseListener(new MouseListener() {	
			@Override
			public void mouseReleased(MouseEvent e) {
				
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {				
				// getSelectedRow gives -1 when no row is selected, and the handler then returns
				// before reading any cell.
				int rowNo=jtble.getSelectedRow();
				if(rowNo<0){
					return;
				}
				String vehicle_no=jtble.getValueAt(rowNo, 0).toString();
				// Only a single click acts; a double click reaches the default branch and does
				// nothing.
				switch (e.getClickCount()) {				
				case 1:
					//单击后修改topPanel的selectedVehicleNo;
					topPanel.setSelectedVehicleNo(vehicle_no);		
					break;	
				default:
					break;				
				}
				
			}
		});		
		jscrollPane=new JScrollPane(this.jtble);
		jscrollPane.setAutoscrolls(true);
	
		this.setLayout(new BorderLayout());		
		this.add(this.jscrollPane,BorderLayout.CENTER);
	
	}
	
	/**
	 * 从web查询变更清单
	 * @param vehicle_no
	 * @param vin_no
	 */
	public void getChangeListFromWeb(String vehicle_no,String vin_no){
		// Both inputs are upper-cased, so "ab123" is queried as "AB123"; a null argument throws
		// here.
		vehicle_no=vehicle_no.toUpperCase();
		vin_no=vin_no.toUpperCase();
		// The old rows are cleared first, so after any failure below the table stays empty.
		removeAllData();
		String[][] strArr=new String[3][2];
		strArr[0][0]="vehicle_no";
		strArr[0][1]=vehicle_no;	
		strArr[1][0]="vin_no";
		strArr[1][1]=vin_no;	
		strArr[2][0]="token";
		strArr[2][1]=loginFrame.getToken();
		String strJson=MyHttpClient.postData(ConfigStaStr.httpUrlStrQueryOrder,strArr);		

		MyJsonObject myJsonObject=new MyJsonObject(strJson);
		if(!myJsonObject.getRst().equals("success")){			
			JOptionPane.showMessageDialog(null, "请求失败："+myJsonObject.getMsg());			
			return;
		}
		JSONArray jsonArr=null;
		try {
			// A value that is not a JSON array fails the cast and is shown and logged here; a null
			// result falls through to the empty check below.
			jsonArr=(JSONArray) myJsonObject.getJobject().get("data");		
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "查询失败");
			this.myloger.infor(e.getMessage()+vehicle_no+"查询失败");
			return;
		}
		Vector<Vector<String>> changeVec=new Vector<Vector<String>>();
		if(jsonArr==null||jsonArr.size()==0){
			JOptionPane.showMessageDialog(null, "未查询到数据");
			return;
		}
		for(int i=0;i<jsonArr.size();i++){			
			JSONObject obj=(JSONObject) jsonArr.get(i);		
			Vector<String> strVec=new Vector<String>();
			strVec.add(obj.getAsString("vehicle_no"));
			strVec.add(obj.getAsString("vehicle_model"));
			strVec.add(obj.getAsString("order_no"));
			strVec.add(obj.getAsString("order_detail"));
			changeVec.add(strVec);			
		}
		this.addRowData(changeVec);
	}	
	/**
	 * 以修改过tableModel，所以此处使用tableModel创建表格
	 * @param vec
	 */
	private void addRowData(Vector<Vector<String>> vec){
		for(int i=0;i<vec.size();i++){
				this.tableModel.addRow(vec.get(i));
		}		
	}	
	private void removeAllData(){
		// Rows are removed at index 0 until none remain; for an empty model the loop does not run.
		while(this.tableModel.getRowCount()>0){
			this.tableModel.removeRow(0);	
		}	
	}	
}
