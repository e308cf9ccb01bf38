/*
 * Builds the lower half of the window as a one-row, two-column grid. The change-list table sits on
 * the left and the image panel on the right, and both receive the shared login frame.
 */
package com.fenvoria.soft.easy;

import java.awt.GridLayout;

import javax.swing.JPanel;

/**
 * 底部面板容器
 */
public class BottomPanel extends JPanel {
	private ImagePanel imagePanel;
	private ChangeListTable changeListTable;
	private LoginFrame loginFrame;
	
	public ImagePanel getImagePanel() {
		return imagePanel;
	}
	public ChangeListTable getChangeListTable() {
		return changeListTable;
	} 
	public BottomPanel(LoginFrame loginFrame){
		this.loginFrame=loginFrame;
		this.imagePanel=new ImagePanel(this.loginFrame);
		this.changeListTable=new ChangeListTable(this.loginFrame);
		this.setLayout(new GridLayout(1,2));
		this.add(changeListTable);
		this.add(imagePanel);
	}


}
