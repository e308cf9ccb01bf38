/*
 * Shows a login window, sized through setCenter(320, 250), whose Enter key or button posts the
 * user name and the MyMD5.md5Encode form of the password to the login URL. On success it keeps the
 * returned token, creates the local database tables on first run, starts a background check for
 * unfinished uploads, then hides itself and opens MainFrame. The remember-account checkbox writes
 * both fields through AESOperator into mima.scr, and the constructor reads that file back to
 * prefill the fields. MainFrame reads getUserName and getToken from this frame, and loginAction
 * calls checkLogin first, so the token is set before MainFrame is built.
 */
package com.fenvoria.soft.easy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginFrame  extends CenterFrame {

	private JPanel mainPanel;
	private JLabel labUserName,labPasswd,labLogin,labJiYi;
	private JTextField textUserName;
	private JPasswordField jpassWord;
	private JButton btnLogin;
	private JCheckBox jcheck;
	
	/**
	 * Empty until checkLogin succeeds, then holds the server's "data" value; MainFrame and the
	 * upload thread read it through getToken.
	 */
	private String token=""; //+证书
	private AESOperator aESOperator=AESOperator.getInstance();
	
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserName(){
		// Trimmed, so a name of only spaces counts as empty in every length check.
		return textUserName.getText().trim();
	}
	
	public String getPasswd(){
		// Unlike the name, the password is not trimmed, so leading and trailing spaces are part of
		// it.
		return new String(jpassWord.getPassword());
	}
	
	private MyLoger myLoger=new MyLoger(LoginFrame.class);
	
	public static void main(String[] args){
		new LoginFrame();
	}
	
	public LoginFrame(){
		int width=320;
		int height=250;
		this.setTitle("星河录屏-简易版V1.1");
		this.setCenter(width, height);
		
		// With no layout manager each component stays zero-sized and invisible unless given
		// setBounds, so every component added below has explicit bounds.
		mainPanel=new JPanel(null);//绝对布局
		labUserName=new JLabel("用户名（拼音）");
		labPasswd=new JLabel("用户密码");
		textUserName=new JTextField(20);
		jpassWord=new JPasswordField(20);
		jpassWord.setEchoChar('*');
		btnLogin=new JButton("登录");
		labLogin=new JLabel("登录");
		labJiYi=new JLabel("记住账户");
		jcheck=new JCheckBox();
		
		this.setResizable(false);//大小不可变
		//添加组件
		labUserName.setBounds(20, 30, 100, 30);
		textUserName.setBounds(120, 30, 160, 30);
		
		labPasswd.setBounds(20, 70, 100, 30);
		jpassWord.setBounds(120, 70, 160, 30);
		
		labLogin.setBounds(20, 110, 100, 30);
		btnLogin.setBounds(120, 110, 160, 30);
		
		labJiYi.setBounds(20, 150, 100, 30);
		jcheck.setBounds(120, 150, 160, 30);
		
		mainPanel.add(labUserName);
		mainPanel.add(textUserName);
		mainPanel.add(labPasswd);
		mainPanel.add(jpassWord);
		mainPanel.add(labLogin);
		mainPanel.add(btnLogin);
		mainPanel.add(labJiYi);
		mainPanel.add(jcheck);
		
		
		//密码登录监听器
		jpassWord.addKeyListener(new KeyListener() {
			
			@Override
			public void keyTyped(KeyEvent e) {
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter logs in only when both fields are non-empty; otherwise the key is ignored
				// with no failure dialog, unlike the button, which always calls loginAction.
				if(getUserName().length()>0 && getPasswd().length()>0)
				if(e.getKeyCode()==KeyEvent.VK_ENTER){
					loginAction();
				}
			}
		});
		
		//登录监听器
		btnLogin.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loginAction();
			}
		});
		
		//保存密码监听器
		jcheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Checking saves the fields as they are at that moment, so later edits are not
				// stored unless the box is checked again; unchecking removes the saved file.
				if(jcheck.isSelected()){//是否选中
					String username=getUserName();
					String password=getPasswd();
					if(username.length()>0 && password.length()>0)//不为空
					{
					  writeFile(username,password);//写到文件中
					}
					else{
						JOptionPane.showMessageDialog(null,"用户名、密码空，无法保存");
						// Reset so the box is not left checked when nothing was written.
						jcheck.setSelected(false);
					}
				}
				else{
					deleteFile();
				}
			}
		});
		
	   
		// The file's existence alone checks the box; the fields are filled only when readFile
		// returns exactly two parts, each passed through jieMi.
		if(checkHasMima()==true){ 
			
			jcheck.setSelected(true);
			//读取并解密，然后填写到文本框中
			String [] mima=readFile();
			if(mima!=null){
				int len=mima.length;
				if(len==2){
					textUserName.setText(jieMi( mima[0]));
					jpassWord.setText(jieMi( mima[1]));
				}
			}
		 
		}
		this.add(mainPanel);//添加面板
		this.setVisible(true);
	}
	
	private String jiaMi(String text){
		return aESOperator.encrypt(text);
	}
	
	private String jieMi(String text){
		return aESOperator.decrypt(text);
	}
	
	//把数据加密后，写到文件中
	private void writeFile(String username,String password){
		// Relative name, so the file is resolved against the process working directory;
		// checkHasMima, deleteFile and readFile use the same name.
		String fname="mima.scr";
		File f=new File(fname);
		// Any earlier file is removed so that only the new pair remains.
		if(f.exists()){
			f.delete();
		}
	try {
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();	
		}
		
		 try {
			 FileWriter fw=new FileWriter(f);
			 
			 fw.write(jiaMi(username));
			 // readFile splits on this "\r"; if either encrypted text contained one, the split
			 // would give more than two parts and the constructor would leave the fields empty.
			 fw.write("\r");//以后用这个分割
			 fw.write(jiaMi(password));
			 fw.flush();
			 fw.close();
			 fw=null;
			 f=null;
             
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//检查是否存在密码文件
	private boolean checkHasMima(){
		String fname="mima.scr";
		File f=new File(fname);
		if(f.exists()){
		     return true;
		}
		return false;
	}
	
	//删除密码文件
	private void deleteFile(){
		String fname="mima.scr";
		File f=new File(fname);
		if(f.exists()){
			f.delete();
		}
	}
	
	//读取密码文件
	private String[] readFile (){
		
		String fname="mima.scr";
		File f=new File(fname);
		if(!f.exists())
			return null;
		
		try {
			FileReader fr=new FileReader(f);
			// One read of at most 2024 chars; unfilled slots stay '\0', which trim() below strips
			// because it removes every char up to the space character.
			char [] chars=new char[2024];
			fr.read(chars);
			
			String content=new String(chars);
			content=content.trim();
			fr.close();
			fr=null;
			f=null;
				// Fewer than 5 chars after trimming counts as no saved account.
				if(content.length()<5)
					return null;
			else{
			    // For "A\rB" this yields {"A", "B"}; the earlier trim also drops any "\r" at
			    // either end.
			    return content.split("\r");
			}
 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}	
		return null;	
	}
	
	//登录获取证书和配置信息
	private void loginAction(){
		//验证用户名和密码是否有效
		if(checkLogin()){
			//开线程检测是否有上次未上传的
			testHasConfig();
			// testHasConfig runs on this thread and has finished before the upload thread starts.
			startThread();
			// Hidden, not disposed: MainFrame receives this frame and reads its name and token
			// from it.
			this.setVisible(false);
			MainFrame mainFrame=new MainFrame(this);
			mainFrame.setVisible(true);
		}else{
			JOptionPane.showMessageDialog(null, "登录失败");
		}
	}
	
	/**
	 * Sends the name and the MyMD5.md5Encode form of the password as form fields, and succeeds
	 * only when the reply's "rst" is "success", storing its "data" as the token. On a network
	 * error postData returns "", MyJsonObject leaves rst null, and this returns false.
	 */
	private boolean checkLogin(){
		String username=getUserName();
		String password=getPasswd();
		if(username.length()==0 || password.length()==0){
			return false;
		}
		password=MyMD5.md5Encode(password);
		
		String[][] strArr=new String[2][2];
		strArr[0][0]="username";
		strArr[0][1]=username;
		strArr[1][0]="password";
		strArr[1][1]=password;
		String strJson=MyHttpClient.postData(ConfigStaStr.httpUrlStrLoginTest,strArr);
		MyJsonObject myJsonObject=new MyJsonObject(strJson);
		// The constant comes first so a null rst simply gives false.
		if("success".equals(myJsonObject.getRst())){
			setToken(myJsonObject.getJobject().getAsString("data"));
		    return true;
		}else{
		  return false;
		}
	}
	
	/**
	 * Builds the three tables only when the database file is missing; an existing file, even an
	 * empty one, is left as is, and an IOException from createNewFile skips table creation.
	 */
	private void testHasConfig(){
		File f=new File(ConfigStaStr.dbPath);
		//不存在就建立
		if(!f.exists()){
			//建立数据表
			try {
				f.createNewFile();
				String sql="create table file_all( ";
				sql+="file_path varchar (300) not null, ";
				sql+="file_id  varchar (100) not null , ";
				sql+="vehicle_no  varchar (50) not null ,";
				sql+="soft_code   varchar (50) not null ,";
				sql+="soft_name   varchar (50) not null ,";
				sql+="cretime timestamp default (datetime('now', 'localtime')))";
				MySqlite3.doUpdate(sql, ConfigStaStr.dbPath);
				//建立数据表
				sql="create table file_up( ";
				sql+="file_path varchar (300) not null, ";
				sql+="file_id  varchar (100) not null , ";
				sql+="vehicle_no  varchar (50) not null ,";
				sql+="soft_code   varchar (50) not null ,";
				sql+="cretime timestamp default (datetime('now', 'localtime')))";	
				MySqlite3.doUpdate(sql, ConfigStaStr.dbPath);
				//建立数据表
				sql="create table file_mp4( ";
				sql+="file_path varchar (300) not null, ";
				sql+="cretime timestamp default (datetime('now', 'localtime'))) ";	
				MySqlite3.doUpdate(sql, ConfigStaStr.dbPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	//开线程检测是否有文件未上传
	private void startThread(){
		Thread th=new Thread(){
			@Override
			public void run() {
				//查找配置文件
				ArrayList<ArrayList<String>> arr=ImgUpLoader.checkHasNeedUpLoadDir();
				//若有项目未上传，则告警，提示是否继续上传
				if(arr.size()>0){
					// Integer estimate in megabytes: 5 entries give 5*300/1024+1 = 1+1 = 2, and
					// the +1 keeps the figure at least 1.
					int m= arr.size()*300/1024+1;
					int result = JOptionPane.showConfirmDialog(
							null,"是否续传上次同意上传的截屏，消耗网络流量约"+m+"M？ 是否继续？","流量提醒",
							JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
	        		if (result==JOptionPane.YES_OPTION) {
	        			// Name and token are read when the user confirms, after checkLogin has set
	        			// the token.
	        			ImgUpLoader.sendNeedUpLoadDir(arr, getUserName(), getToken());
	            	}
				}
				else{
					//查找mp4
					ArrayList<ArrayList<String>> arr_mp4=ImgUpLoader.checkHasNeedRunMp4();
					// MP4 handling runs only when no upload entries are pending, and only for a
					// non-null list.
					if(arr_mp4!=null){
						ImgUpLoader.runMp4List(arr_mp4, getUserName(), getToken());
					}
				}
			}
		};
		th.start();
	}
}
