/*
 * Swing toolbar for a desktop client. The user finds vehicles by plate or VIN, picks a software
 * entry from a list fetched from the server, then starts screen capture, uploads a file and stops
 * capture, choosing whether to send the images. The constructor takes username and token from the
 * LoginFrame, loads the software list before adding components, and then wires the buttons.
 * ImagePanel and ChangeListTable must be set through their setters before any button is used,
 * because the handlers dereference them. The capture state is ImagePanel's start-shot flag, which
 * the start, upload and stop handlers read or change.
 */
package com.fenvoria.soft.easy;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.minidev.json.JSONArray;

public class TopPanel extends JPanel{
	private JButton btn_find,btn_start,btn_upload,btn_stop,btn_uplist;
	private JLabel lab_vehicle_no,lab_selected_soft,lab_Vin,lab_selected_vehicle;
	private JTextField jtext_vehicle_no,jtext_Vin,jtext_selected_vehicle;
	private JComboBox<String> jcom_select_soft;
	private JLabel infor_lab;
	private ImagePanel imagePanel;
	private ChangeListTable changeListTable;
	private String username;
	private String token;
	private MyLoger myLoger=new MyLoger(TopPanel.class);
	private LoginFrame loginFrame;
	public void setImagePanel(ImagePanel imagePanel){
		this.imagePanel=imagePanel;
	}
 
	/**
	 * Also gives the table a reference back to this panel, so the table can call back into it, for
	 * example through setSelectedVehicleNo.
	 */
	public void setChangeListTable(ChangeListTable changeListTable){
		this.changeListTable=changeListTable;
		this.changeListTable.setTopPanel(this);
	}
	
	/**
	 * Posts the token and expects JSON with rst and a data array. Each element's toString becomes
	 * one combo item in "code-name" form, which getSoftCodeName splits. On a non-success rst it
	 * still assigns an empty combo box, so the add call in the constructor gets a component.
	 */
	private void getSoftList(){
        //发送软件列表查询请求
		
    	String[][] strArr=new String[1][2];
    	strArr[0][0]="token";
    	strArr[0][1]=this.token;
    	String strJson=MyHttpClient.postData(ConfigStaStr.httpUrlStrgetSoftList, strArr);
    	MyJsonObject myJsonObject=new MyJsonObject(strJson);
    	// Any rst other than "success", or no answer at all, shows the server message and leaves the list empty.
    	if(!"success".equals(myJsonObject.getRst())){
    		JOptionPane.showMessageDialog(null, "请求失败："+myJsonObject.getMsg());
    		jcom_select_soft=new JComboBox<String>();
    		return;
    	}
    	// For example, data ["S1-Brake","S2-Engine"] yields two items, and the first splits into
    	// code "S1" and name "Brake".
    	JSONArray jsonArr=(JSONArray) myJsonObject.getJobject().get("data");
    	String[] arr=new String[jsonArr.size()];
    	for(int i=0;i<arr.length;i++){
    		arr[i]=jsonArr.get(i).toString();
    	}
    	jcom_select_soft=new JComboBox<String>(arr);
	}
	
	public TopPanel(LoginFrame loginFrame) {
		this.username=loginFrame.getUserName();
		this.token=loginFrame.getToken();
		this.loginFrame=loginFrame;
		this.setLayout(new FlowLayout(FlowLayout.LEFT));
		this.setPreferredSize(new Dimension(1300, 80));
		this.btn_find=new JButton("查询");
		this.btn_start=new JButton("开始截屏");
		this.btn_stop=new JButton("结束调试");
		this.btn_upload=new JButton("开始调试(上传文件、启动录屏)");
		this.btn_uplist=new JButton("缓存序列");
		this.lab_vehicle_no=new JLabel("车号查询");
		this.lab_selected_soft=new JLabel("选中软件");
		this.lab_selected_vehicle=new JLabel("选中车号");
		this.infor_lab=new JLabel();
		this.lab_Vin=new JLabel("Vin查询");
		this.jtext_vehicle_no=new JTextField(15);
		this.jtext_Vin=new JTextField(20);
		this.jtext_selected_vehicle=new JTextField(15);
		this.jtext_selected_vehicle.setEditable(false);
		// Must run before jcom_select_soft is added below, since this is where the combo box is
		// created.
		this.getSoftList(); 
		this.add(lab_vehicle_no);
		this.add(jtext_vehicle_no);
		this.add(lab_Vin);
		this.add(jtext_Vin);
		this.add(btn_find);
		this.add(lab_selected_vehicle);
		this.add(jtext_selected_vehicle);

		this.add(lab_selected_soft);
		this.add(jcom_select_soft);
		this.add(btn_start);
		this.add(btn_upload);
		this.add(btn_stop);
		this.add(btn_uplist);
		this.add(infor_lab);
		
		this.initBtn();
		
	}
	
	/**
	 * The field is read-only, so this setter and the clear in the find handler are the only shown
	 * ways its text changes.
	 */
	public void setSelectedVehicleNo(String vehicle_no){
		this.jtext_selected_vehicle.setText(vehicle_no);
	}
	
	/**
	 * Returns null when nothing is selected or the item is empty. Otherwise it splits on "-", and
	 * callers use element 0 as the code and element 1 as the name.
	 */
	private String[] getSoftCodeName(){
		String tmp=Objects.toString(this.jcom_select_soft.getSelectedItem(),"");
		if(tmp.length()==0){
			return null;
		}
		String[] tmp2=tmp.split("-");
		return tmp2;
	}
	
	
	/**
	 * 开始截屏
	 * @param soft_code
	 * @param soft_name
	 * @param vehicle_no
	 */
	private boolean startThisShot(String soft_code,String soft_name,String vehicle_no){
		
		//启动截图前，创建缓存路径
		boolean res=this.imagePanel.createChangeFileCache(soft_code, soft_name, vehicle_no);
		// A failed cache directory aborts before the user is asked, so capture never starts
		// without a place to store images.
		if(res==false){
			JOptionPane.showMessageDialog(null, "创建缓存位置失败");
			return false;
		}
		int result=JOptionPane.showConfirmDialog(null, "即将开始截屏，是否继续？","提醒", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		// Any answer other than YES, including closing the dialog, cancels before recording
		// starts.
		if(result!=JOptionPane.YES_OPTION){
			return false;
		}
		// Sets the flag that the start and upload handlers check and the stop handler clears, then
		// launches the capture thread.
		this.infor_lab.setText("正在录屏...");
		this.imagePanel.setStartShot(true);
		this.imagePanel.startShotThread();
		
		// True only when capture actually started. The upload handler relies on this to decide
		// whether to continue.
		return true;
	}
	
	/**
	 * 开始上传文件
	 * @param soft_code
	 * @param vehicle_no
	 */
	private void openUpLoadFile(String soft_code,String vehicle_no){

		
		// Lets the user pick one regular file, the file to be uploaded with the vehicle and
		// software identifiers.
		JFileChooser jfileChooser=new JFileChooser();
		jfileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int fres=jfileChooser.showOpenDialog(null);
        final File file=jfileChooser.getSelectedFile();
        
        // Cancel returns here. Other outcomes that leave no selection return at the null check
        // below.
        if(fres==JFileChooser.CANCEL_OPTION){ 
        	return;
        }
        if(file==null){
        	return;
        }
        // Files under 5 bytes are treated as empty and rejected.
        if(file.length()<5){
        	JOptionPane.showMessageDialog(null, "烧录文件为空");
        	return;
        }
        
		// Six name-value pairs are posted with the file. The file-type code is sent as a fixed
		// value.
		String[][] strArr=new String[6][2];
		strArr[0][0]="soft_code";
		strArr[0][1]=soft_code;
		strArr[1][0]="vehicle_no";
		strArr[1][1]=vehicle_no;
		strArr[2][0]="username";
		strArr[2][1]=this.username;
		strArr[3][0]="filename";
		strArr[3][1]=file.getName();
		strArr[4][0]="token";
		strArr[4][1]=this.token;
		strArr[5][0]="soft_file_type_code";
		strArr[5][1]="10";
		
		infor_lab.setText("正在上传文件："+file.getName());
		
		// The transfer runs off the event thread, so the window stays responsive. The result
		// dialog and the label text are set from this thread when the server answers.
		Thread thread1=new Thread(){
			public void run(){
				String strJson=MyHttpClient.postFile(ConfigStaStr.httpUrlStrSendFile, strArr, file, "uploadFile");
				MyJsonObject myJsonObject=new MyJsonObject(strJson);
				if(!"success".equals(myJsonObject.getRst())){
					JOptionPane.showMessageDialog(null, "请求失败："+myJsonObject.getMsg());
					return;
				}
				infor_lab.setText("上传文件："+file.getName()+" 完成。");
				
				JOptionPane.showMessageDialog(null, "上传文件成功");

			}
		};
		
		thread1.start();
	
	}

	
	/**
	 * 添加事件
	 */
	private void initBtn(){
		
		this.btn_find.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent arg0) {
				
				String vehicle_no=jtext_vehicle_no.getText().trim();
				String vin_no=jtext_Vin.getText().trim();
				// Both fields are screened for * and % before any length check.
				if(vehicle_no.indexOf("*")>=0||vehicle_no.indexOf("%")>=0){
					JOptionPane.showMessageDialog(null, "不能有 * % 特殊字符");
					return;
				}
				if(vin_no.indexOf("*")>=0||vin_no.indexOf("%")>=0){
					JOptionPane.showMessageDialog(null, "不能有 * % 特殊字符");
					return;
				}
				// A query needs at least one usable key. For example, plate "ABC123" (6
				// characters) with an empty VIN is rejected, while an 8-character plate passes
				// even with no VIN.
				if(vehicle_no.length()<8&&vin_no.length()<15){
					JOptionPane.showMessageDialog(null, "车号或VIN不能同时为空，车号不能少于8位，Vin不能少于15位");
					return;
				}
				
				// Clears the previous selection so a vehicle from old results can't be used with
				// the new list.
				jtext_selected_vehicle.setText("");
				try {
					infor_lab.setText("正在查询，请稍等...");
					// If this throws, the line below is skipped, so the label keeps its "querying"
					// text after the error dialog.
					changeListTable.getChangeListFromWeb(vehicle_no,vin_no);
					infor_lab.setText("");
				} catch (Exception e) {
					JOptionPane.showMessageDialog(null, "查询失败，请重新查询");
				}
			}
		});
		
		this.btn_start.addActionListener((e)->{
			// When capture is already running, it only reports that and restores the status text.
			if(this.imagePanel.getStartShot()){
				JOptionPane.showMessageDialog(null, "已经录制了");
				this.infor_lab.setText("正在录屏...");
				return;
			}
			if(this.jtext_selected_vehicle.getText().length()==0){
				JOptionPane.showMessageDialog(null, "录屏前需选中具体车号");
				return;
			}
			String[] tmpSoftCodeName=this.getSoftCodeName();
			if(tmpSoftCodeName == null  ){
				JOptionPane.showMessageDialog(null, "上传烧写软件，需先选中具体软件类型");
				return;
			}
			String soft_name=tmpSoftCodeName[1];
			String soft_code=tmpSoftCodeName[0];
			String vehicle_no=this.jtext_selected_vehicle.getText();
			this.startThisShot(soft_code, soft_name, vehicle_no);

		});
		
		
		this.btn_stop.addActionListener((e)->{
			// The flag is cleared first. An empty image path means no capture was ever set up, so
			// there is nothing to offer for upload.
			this.imagePanel.setStartShot(false);
			this.infor_lab.setText("录屏结束");
			if(this.imagePanel.getImgPath().length()==0){
				return;
			}
			int imgcount=this.imagePanel.getImgCount();
			//大约计算一下流量
			int m=imgcount*200/1024+1;
			int result1=
			JOptionPane.showConfirmDialog(null, "是否上传本次截屏？","上传提醒", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// CANCEL_OPTION is neither YES nor NO, so if the first question is declined the upload
			// branch below is skipped.
			int result2=JOptionPane.CANCEL_OPTION;
			if(result1==JOptionPane.YES_OPTION){
				result2=
				JOptionPane.showConfirmDialog(null, "本次上传消耗网络流量约"+m+"M,是继续上传？","流量提醒", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			}
			if(result1==JOptionPane.YES_OPTION&&result2==JOptionPane.YES_OPTION){

				this.imagePanel.sendThisShot();
			}else{
				//判断所在文件夹有没有需上传但没上传的图片文件，如果有，判断是否重新上传
				ArrayList<ArrayList<String>> arr=ImgUpLoader.checkHasNeedUpLoadDir();
				int result3;
				if(arr.size()>0){
					// Uses 300 KB per outer entry. For example, 4 entries give 1200/1024 = 1, plus
					// 1, so 2.
					m=(arr.size())*300/1024+1;
					result3=
					JOptionPane.showConfirmDialog(null, "是否续传上次同意上传的截屏，消耗网络流量约"+m+"M？ 是否继续？", "流量提醒", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if(result3==JOptionPane.YES_OPTION){
						ImgUpLoader.sendNeedUpLoadDir(arr, username, token);
						this.infor_lab.setText("");
					}
				}
				// Shown on every path where this capture is not uploaded now, whatever was
				// answered about resuming.
				JOptionPane.showMessageDialog(null, "建议您后续在连接到宽带或WiFi的时候，点击“缓存序列”，再上传本次截屏，感谢支持");
			}
			
			
		});
		
		
		this.btn_upload.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				if(jtext_selected_vehicle.getText().length()==0){
					JOptionPane.showMessageDialog(null, "开始烧录、标定、上传文件前，需先选中具体车号");
					return;
				}
				String[] tmpSoftCodeName=getSoftCodeName();
				if(tmpSoftCodeName == null  ){
					JOptionPane.showMessageDialog(null, "开始烧录、标定、上传文件前，需先选中具体软件类型");
					return;
				}
				String vehicle_no=jtext_selected_vehicle.getText();
				String soft_name=tmpSoftCodeName[1];
				String soft_code=tmpSoftCodeName[0];
				
				
				
				int result2;
				boolean result1=false;
				// When not recording, it first asks whether to upload, then starts capture with
				// its own confirmation. The file chooser opens only if capture started and the
				// first answer was YES. When already recording, it goes straight to the chooser.
				if(imagePanel.getStartShot()==false){
					result2=JOptionPane.showConfirmDialog(null, "是否续需要上传 "+vehicle_no+" "+soft_name+" 待烧录的软件？ 是否继续？", "上传提醒", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					result1=startThisShot(soft_code, soft_name, vehicle_no);
					if(result1==false){
						return;
					}
					if(result2==JOptionPane.YES_OPTION){
						openUpLoadFile(soft_code, vehicle_no);
					}
				}else{
					openUpLoadFile(soft_code, vehicle_no);
				}

			}
		});
		
		this.btn_uplist.addActionListener((e)->{
			// Only constructs the cache-list window and passes it the login frame.
			new UpLoadListPanel(this.loginFrame);
		});
		
	}
	
	

}
