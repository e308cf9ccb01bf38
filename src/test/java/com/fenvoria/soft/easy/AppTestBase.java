package com.fenvoria.soft.easy;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.Timeout;

/**
 * 测试共用：在本机空闲端口启动服务替身（stubs/），程序的 URL 指向它；每个测试前清空工作目录（target/test-work）；
 * 查找窗口与组件，像用户那样点按钮、回答对话框、在文件选择框中选文件。
 */
public abstract class AppTestBase {
	static Process stub;
	static File uploads, stubLog;
	/** 指向替身的 URL；测试可把它们指向无人应答的端口，下一个测试前恢复 */
	static final Map<Field, Object> urls = new HashMap<>();
	static String base;
	static final ExecutorService pool = Executors.newCachedThreadPool();
	/** 等着没人回答的对话框的测试失败而不挂起；下一个测试开始时关掉它留下的窗口 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@BeforeClass
	public static void startStub() throws Exception {
		if (stub != null) {
			return;
		}
		File basedir = new File(System.getProperty("basedir"));
		int port = freePort();
		uploads = new File(basedir, "target/stub-uploads");
		stubLog = new File(basedir, "target/stub.log");
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/VehicleSoftWebApi.java", "" + port,
				uploads.getPath()).directory(basedir).redirectErrorStream(true)
				.redirectOutput(stubLog).start();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		for (Field f : ConfigStaStr.class.getFields()) {
			if (f.getName().startsWith("httpUrl")) {
				f.set(null, ((String) f.get(null)).replace("soft-portal.example:82", "localhost:" + port));
				urls.put(f, f.get(null));
			}
		}
		base = "http://localhost:" + port + "/";
		waitFor("the stand-in to listen", 60, () -> {
			try (Socket s = new Socket("localhost", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Before
	public void cleanWorkDir() throws Exception {
		closeWindows();
		for (Map.Entry<Field, Object> url : urls.entrySet()) {
			url.getKey().set(null, url.getValue());
		}
		new File("config.db").delete();
		new File("mima.scr").delete();
		delete(new File("D:"));
		delete(uploads);
		new File("D:").mkdirs();
	}

	@After
	public void closeWindows() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				for (ImagePanel p : all(w, ImagePanel.class)) {
					p.setStartShot(false);
				}
				w.dispose();
			}
		});
		Thread.sleep(500);
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void delete(File f) {
		File[] fs = f.listFiles();
		for (int i = 0; fs != null && i < fs.length; i++) {
			delete(fs[i]);
		}
		f.delete();
	}

	static void waitFor(String what, int seconds, BooleanSupplier ok) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!ok.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; dialogs showing: " + dialogs());
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void onEdt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 在另一线程调用可能弹出对话框的代码 */
	static <T> Future<T> async(Callable<T> c) {
		return pool.submit(c);
	}

	static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(all((Container) child, type));
			}
		}
		return found;
	}

	/** 点按钮，不等它的监听器结束（它可能打开模态对话框） */
	static void click(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				SwingUtilities.invokeLater(b::doClick);
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** 显示着的 type 窗口，及显示着的窗口中的 type 组件 */
	static <T> List<T> showing(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Window w : Window.getWindows()) {
			if (!w.isShowing()) {
				continue;
			}
			if (type.isInstance(w)) {
				found.add(type.cast(w));
			}
			found.addAll(all(w, type));
		}
		return found;
	}

	static List<String> dialogs() {
		List<String> msgs = new ArrayList<String>();
		for (JOptionPane p : showing(JOptionPane.class)) {
			msgs.add(String.valueOf(p.getMessage()));
		}
		return msgs;
	}

	/** 等到显示含 part 的对话框，按第 button 个按钮（0 为是/确定，1 为否），返回其文字 */
	static String answer(String part, int button) {
		JOptionPane[] pane = new JOptionPane[1];
		waitFor("a dialog saying " + part, 30, () -> {
			for (JOptionPane p : showing(JOptionPane.class)) {
				if (String.valueOf(p.getMessage()).contains(part)) {
					pane[0] = p;
				}
			}
			return pane[0] != null;
		});
		SwingUtilities.invokeLater(all(pane[0], JButton.class).get(button)::doClick);
		waitFor("the dialog to close", 10, () -> !pane[0].isShowing());
		return String.valueOf(pane[0].getMessage());
	}

	static void chooseFile(File f) {
		waitFor("the file chooser", 30, () -> showing(JFileChooser.class).size() > 0);
		JFileChooser fc = showing(JFileChooser.class).get(0);
		onEdt(() -> {
			fc.setSelectedFile(f.getAbsoluteFile());
			fc.approveSelection();
		});
	}

	/** 在登录窗口填用户名和密码 */
	static void fill(LoginFrame lf, String user, String password) {
		onEdt(() -> {
			List<JTextField> fields = all(lf, JTextField.class);
			fields.get(0).setText(user);
			fields.get(1).setText(password);
		});
	}

	/** 打开登录窗口，填写并点“登录” */
	static LoginFrame loginAs(String user, String password) {
		LoginFrame[] lf = new LoginFrame[1];
		onEdt(() -> lf[0] = new LoginFrame());
		fill(lf[0], user, password);
		click(lf[0], "登录");
		return lf[0];
	}

	static MainFrame mainFrame() {
		waitFor("the main window", 30, () -> showingMain() != null);
		return showingMain();
	}

	static MainFrame showingMain() {
		List<MainFrame> found = showing(MainFrame.class);
		return found.isEmpty() ? null : found.get(0);
	}

	/** 用程序自己的 ImagePanel 录至少 n 帧，返回录屏目录 */
	static String record(LoginFrame lf, String vehicle, int n) throws Exception {
		ImagePanel p = new ImagePanel(lf);
		p.createChangeFileCache("10", "仪表软件", vehicle);
		p.setStartShot(true);
		p.startShotThread();
		waitFor(n + " frames", 30, () -> p.getImgCount() >= n);
		p.setStartShot(false);
		Thread.sleep(600);
		return p.getImgPath();
	}

	static ArrayList<ArrayList<String>> rows(String sql) {
		return MySqlite3.getRes(sql, "config.db");
	}

	/** 录屏目录在 file_all 中记下的帧数 */
	static int frames(String dir) {
		return rows("select * from file_all where file_path='" + dir + "'").size();
	}

	/** 服务替身存下的文件 */
	static File stored(String path) {
		return new File(uploads, path);
	}

	static int storedFrames(String dir) {
		String[] names = stored(new File(dir).getName()).list();
		return names == null ? 0 : names.length;
	}
}
