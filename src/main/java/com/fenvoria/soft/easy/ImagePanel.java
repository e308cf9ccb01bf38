/*
 * Records the screen as a numbered series of JPEG frames in a per-session cache directory, shows
 * the latest frame scaled on a black panel with a frame counter and status line, and hands the
 * directory to ImgUpLoader for upload. The expected order is createChangeFileCache to make the
 * directory, setStartShot(true), then startShotThread, whose loop captures for as long as
 * startShot stays true. Each saved frame is also inserted into the file_all table. startShot and
 * imgPath are shared by the capture thread, the upload thread and callers: clearing startShot ends
 * the loop, and clearing imgPath makes screenShot skip capture.
 */
package com.fenvoria.soft.easy;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ImagePanel extends JPanel{
	private static final long serialVersionUID = 1L;
	private Robot mybot;
	private int width;
	private int height;
	private int panelWidth;
	private int panelheight;
	private int panelTop;
	private Rectangle rect;
	private String imgPath = "";
	private int imgCount = 0;
	/**
	 * The capture loop runs while imgCount is at most this value, so up to 1201 frames are written
	 * before it stops.
	 */
	private int maxCount = 1200;
	private String soft_code = "";
	private String soft_name = "";
	private String vehicle_no = "";
	/**
	 * Volatile because the capture thread reads it while other threads set it.
	 */
	private volatile boolean startShot = false;
	private String username ;
	private String token ;
	/**
	 * Pause in milliseconds between captures, so at most two and a half frames are taken per
	 * second, fewer once capture and JPEG writing time is added.
	 */
	private int jiange =  400;
	private BufferedImage img = null; 
	private String infor_str="";
	
	public int getImgCount() {
		return imgCount;
	}
	
	public void setStartShot(boolean startShot) {
		this.startShot = startShot;
	}

	public boolean getStartShot() {
		return startShot;
	}
	

	/**
	 * 立刻停止录屏并上传之前的录屏图片
	 */
	public void sendThisShot(){
		// There is nothing to upload when no session directory is set, for example after
		// sendThread has already cleared it.
		if(imgPath.length()==0){return ;}
		setInfor_str("正在上传录屏，请您耐心等待...");
		this.repaint();
		sendThread();
	}
	
	/**
	 * 在新线程中上传imgPath目录里的图片
	 */
	private void sendThread(){
		// The path is copied before imgPath is cleared, so the upload thread keeps the directory
		// while later screenShot calls see an empty path and skip capture.
		final String path = imgPath;
		setImgPath("");
		this.startShot = false; //停止录像
		Thread thd = new Thread(){
			public void run() {
				// Runs off the calling thread, and the result dialogs are shown from this thread
				// once sendDirFiles returns.
				boolean res = ImgUpLoader.sendDirFiles(path,username,token);
				setInfor_str("上传结束");
				repaint();
				if(res){
					JOptionPane.showMessageDialog(null, "上传完成");
				}else{
					JOptionPane.showMessageDialog(null, "上传失败");
				}
			};
		};
		thd.start();
	}

	public ImagePanel(LoginFrame loginFrame){
		
		try {  
			mybot = new Robot();  
		} catch (AWTException e) {  
			e.printStackTrace();  
		}  
		//用户名和token
		this.username = loginFrame.getUserName();
		this.token = loginFrame.getToken();
		//设置屏幕的高宽
		Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		width = (int)screensize.getWidth();
		height = (int)screensize.getHeight();
		rect = new Rectangle(0, 0, width, height);
		//录屏文件存放盘符位置
		if(new File("D:/").exists()){
			ConfigStaStr.cachePath = "D:/Higer_Soft_Cache/";
		}else if(new File("E:/").exists()){
			ConfigStaStr.cachePath = "E:/Higer_Soft_Cache/";
		}else if(new File("F:/").exists()){
			ConfigStaStr.cachePath = "F:/Higer_Soft_Cache/";
		}else if(new File("G:/").exists()){
			ConfigStaStr.cachePath = "G:/Higer_Soft_Cache/";
		}else if(new File("C:/").exists()){
			ConfigStaStr.cachePath = "C:/Higer_Soft_Cache/";
		}
		//创建缓存目录
		if(ConfigStaStr.cachePath.length()>0){
			File fileTmp = new File(ConfigStaStr.cachePath);
			if(!fileTmp.exists()){
				try {
					fileTmp.mkdir();
				} catch (Exception e) {
					System.out.println("创建缓存文件夹失败");
					e.printStackTrace();
				}
			}
		}
		//绘制背景色
		setBackground(Color.BLACK);
	}

	/**
	 * 生成录屏文件的路径
	 * @param soft_code
	 * @param soft_name
	 * @param vehicle_no
	 */
	public boolean createChangeFileCache(String soft_code,String soft_name,String vehicle_no){
		// A second session cannot start while one is recording, so the current imgPath and counter
		// are left untouched.
		if(this.startShot){
			JOptionPane.showMessageDialog(null, "已经录制了");
			return false;
		}
		this.soft_code = soft_code;
		this.soft_name = soft_name;
		this.vehicle_no = vehicle_no;
		imgCount = 0;
		imgPath = "";

		// The vehicle code, time in milliseconds and a random double are hashed by MyMD5, so two
		// sessions for the same vehicle get distinct folders such as cachePath + "A1_" + hash.
		String tmp = this.soft_code+vehicle_no+System.currentTimeMillis()+Math.random();
		tmp = MyMD5.md5Encode(tmp);
		if(new File(ConfigStaStr.cachePath).exists()){
			imgPath = ConfigStaStr.cachePath+this.vehicle_no+"_"+tmp;
			File f = new File(imgPath);
			f.mkdir();
			f = null;
			return true;
		}
		// imgPath stays empty here, so screenShot writes nothing even if capture is started.
		this.startShot = false;
		return false;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public String getImgPath(){
		return imgPath;
	}
	
	public  String getInfor_str() {
		return infor_str;
	}

	public  void setInfor_str(String infor_str) {
		this.infor_str = infor_str;
	}

	/**
	 * 启动截屏
	 */
	public void startShotThread(){
		Thread thread = new Thread(){
			public void run() {
				//startShot,控制录屏的开始和结束
				while(imgCount<=maxCount){
					if(startShot ){
						screenShot();
						repaint();
						try {
							Thread.sleep(jiange);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else{
						// Once startShot is false, the loop clears soft_code and the status text
						// and the thread ends, so setStartShot(false) is how recording stops.
						soft_code = "";
						setInfor_str("");//提示信息被清空
						return;//录屏停止
					}
				}
				if(imgCount>maxCount){
					JOptionPane.showMessageDialog(null, "超过最大录屏数："+maxCount);
				}
				// Only offers upload when the frame limit ended the loop and nothing else has
				// stopped recording meanwhile.
				if(imgCount>maxCount && startShot){
					//提示是否上传
					int m = imgCount*200/1024+1;
					int result1 = JOptionPane.showConfirmDialog(null,"是否上传本次截屏？","上传提醒",JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					// The initial CANCEL_OPTION is not YES, so declining the first dialog never
					// counts as consent.
					int result2 = JOptionPane.CANCEL_OPTION;
					if(result1==JOptionPane.YES_OPTION){
						result2 = JOptionPane.showConfirmDialog(null,"本次上传消耗网络流量约"+m+"M,是继续上传？","流量提醒", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					}
					if(result1==JOptionPane.YES_OPTION && result2==JOptionPane.YES_OPTION){
						sendThisShot();
					}else{
						JOptionPane.showMessageDialog(null, "建议您在连接到宽带或WiFi的时候，点击“缓存序列”，上传本次截屏");
					}
					// Cleared after the dialogs; if the user chose upload, sendThread has already
					// cleared it.
					startShot = false;
				}
			};
		};
		thread.start();
	}

	//画出截屏
	public void paint(Graphics g){
		super.paint(g);
		if(img==null){return;}
		// The frame is scaled to the panel width, keeping the screen's aspect ratio, and centred
		// vertically: a 1920x1080 screen in a 960x700 panel draws 540 high from top (700-540)/2 =
		// 80.
		panelWidth = getWidth();
		panelheight = (int)(height*1.0*panelWidth/width);
		panelTop = (int)((getHeight()-panelheight)*0.5);
		Graphics2D g2d = (Graphics2D)g;
		g2d.drawImage(img, 0, panelTop, panelWidth, panelheight, this);
		//绘制画笔，写提示信息
		Font font = new Font("宋体", Font.BOLD, 20);
		g2d.setFont(font);
		g2d.setStroke(new BasicStroke(2));
		g2d.setColor(Color.RED);
		g2d.drawString("苏州金龙录屏2帧/秒，截屏数："+imgCount, 10, 20);
		g2d.drawString(infor_str, 10, 40);
	}

	//截屏
	private void screenShot(){
		// sendThread may clear imgPath meanwhile, so this frame keeps the directory read here.
		final String path = imgPath;
		if(path.length()==0){return; }
		// A null capture leaves imgCount unchanged, so the frame numbering has no gap.
		img = mybot.createScreenCapture(rect);  
		if(img==null){return; }
		imgCount++;
		setInfor_str("");
		// Zero-padded to four digits, so frame 7 is saved as image0007.jpg and names sort in
		// capture order.
		String file_id = "image"+String.format("%04d", imgCount)+".jpg";
		File outputfile = new File(path+"/"+file_id);  
		try {
			ImageIO.write(img, "JPEG", outputfile); 
			//保存到待上传数据库 文件列表
			addFileRecord(path, file_id);
			outputfile = null;
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}




	/**
	 * 文件记录到数据库总的文件列表
	 * @param file_path
	 * @param file_id
	 */
	private void addFileRecord(String file_path,String file_id){
		// Tags the frame with the soft_code, soft_name and vehicle_no current at capture time,
		// with single quotes doubled by escapeSql.
		String sql = "insert into file_all(file_path,file_id,soft_code,soft_name,vehicle_no) values ";
		sql +="('"+ImgUpLoader.escapeSql(file_path)+"','"+ImgUpLoader.escapeSql(file_id)+"','"+ImgUpLoader.escapeSql(soft_code)+"','"+ImgUpLoader.escapeSql(soft_name)+"','"+ImgUpLoader.escapeSql(vehicle_no)+"')";
		MySqlite3.doUpdate(sql, ConfigStaStr.dbPath);
	}


}
