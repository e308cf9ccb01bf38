/*
 * Base window whose setCenter sizes the frame and centers it on the screen, sets the icon from
 * title.jpg, and makes closing the frame exit the program.
 */
package com.fenvoria.soft.easy;

import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * 标准工具框，居中显示
 */
public class CenterFrame extends JFrame {
	
	public void setCenter(int width,int height) {
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		int swidth=Toolkit.getDefaultToolkit().getScreenSize().width;
		int sheight=Toolkit.getDefaultToolkit().getScreenSize().height;
		ImageIcon icon=new ImageIcon("title.jpg");
		this.setIconImage(icon.getImage());
		this.setBounds((swidth-width)/2, (sheight-height)/2, width, height);
	}
}
