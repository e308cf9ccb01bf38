/*
 * Builds the main window, sized through setCenter(1400, 800), from a logged-in LoginFrame, using
 * its user name in the title and placing TopPanel above BottomPanel.
 */
package com.fenvoria.soft.easy;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JPanel;

public class MainFrame extends CenterFrame {

	private BottomPanel bottomPanel;
	private TopPanel topPanel;
	private String username,token;//用户名 、证书
	
	//构造函数
	public MainFrame(LoginFrame loginFrame)
	{
		int width=1400;//设置底部面板的尺寸
		int height=800;
		this.setCenter(width, height);//窗口居中显示
		
		this.username=loginFrame.getUserName();
		this.token=loginFrame.getToken();
		this.setTitle("星河车载软件管理终端PC版V1.1 "+username);
		bottomPanel=new BottomPanel(loginFrame);//下部面板
		topPanel=new TopPanel(loginFrame);//顶部面板
		JPanel panel=new JPanel(new BorderLayout());
		this.add(panel);
		panel.add(topPanel,BorderLayout.NORTH);
		panel.add(bottomPanel,BorderLayout.CENTER);
		
		// Must follow construction of both panels, since TopPanel receives BottomPanel's image
		// panel and change-list table.
		topPanel.setImagePanel( bottomPanel.getImagePanel());//交互设置
		topPanel.setChangeListTable( bottomPanel.getChangeListTable());
	}
	
	
	//重载窗口重绘函数
	@Override
	public void paint(Graphics g){
		super.paint(g);
	}
}
