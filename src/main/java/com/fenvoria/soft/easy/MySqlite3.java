package com.fenvoria.soft.easy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * SQLite数据库操作
 */
public class MySqlite3 {

	//执行一条更新语句
	public static void doUpdate(String sql,String dbPath){
		try (Connection conn=DriverManager.getConnection("jdbc:sqlite:"+dbPath);
				Statement stmt=conn.createStatement()) {
			stmt.executeUpdate(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	//查询，每行一个列表，各列取文本；失败返回空列表
	public static ArrayList<ArrayList<String>> getRes(String sql,String dbPath){
		ArrayList<ArrayList<String>> arr=new ArrayList<ArrayList<String>>();
		try (Connection conn=DriverManager.getConnection("jdbc:sqlite:"+dbPath);
				Statement stmt=conn.createStatement();
				ResultSet rs=stmt.executeQuery(sql)) {
			int cols=rs.getMetaData().getColumnCount();
			while(rs.next()){
				ArrayList<String> row=new ArrayList<String>();
				for(int i=1;i<=cols;i++){
					row.add(rs.getString(i));
				}
				arr.add(row);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			arr.clear();
		}
		return arr;
	}
}
