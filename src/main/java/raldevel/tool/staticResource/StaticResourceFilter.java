/*
 * Guards a web application against altered files by comparing each requested file's digest with a
 * stored one. A command-line run hashes every file under a directory and writes "digest  path"
 * lines to a map file. At startup the filter loads the lines for its own app into a shared map. On
 * each request it resolves the URI to a disk path, recomputes that file's digest and forwards the
 * request only when the two match; a request for the app root checks every configured home page
 * instead. init must run first, because it sets the app path and platform flag that loading and
 * comparing both rely on.
 */
package raldevel.tool.staticResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

import sun.nio.ch.FileChannelImpl;

/**
 * 静态资源文件防篡改过滤器
 * 用户访问时，检查指定的url文件是否已经和一开始的时候一样，不一样则不让这次请求继续执行，直接结束
 */
public class StaticResourceFilter implements Filter {

	//key:文件绝对路径，value:文件MD5
	private static volatile HashMap<String, String> fileMD5s;

	//是否是windows系统，是的话替换路径上面的/符号
	private static boolean isWindows = false;
	/**
	 * After init this is the parent directory of the app, with a trailing separator in platform
	 * form.
	 */
	private static String webappPath; //webapp的绝对路径，文件在这路径的字符就不用了
	/**
	 * The last non-empty segment of the app's real path, e.g. "shop" for "/srv/webapps/shop/".
	 */
	private static String appName; //被监视的webapp的名称

	//应用程序根路径,例如：D:/data/apache-tomcat-7.0.56/webapps/main_subject/
	private static String appPath;

	//主页
	private static String[] homePages;

	/**
	 * Builds a complete map before assigning it to the volatile field, so concurrent checks see
	 * either the old map or the whole new one. Without forceRefresh it reloads only when no
	 * entries are loaded yet.
	 */
	public static void getProjFileMD5s(boolean forceRefresh){
		//重新读取时读入新的映射，读完再替换，检查中的请求仍用旧的映射
		HashMap<String, String> md5s = forceRefresh ? null : fileMD5s;
		//映射为空时才从文件读取
		if(md5s == null || md5s.isEmpty()){
			if(md5s == null){
				md5s = new HashMap<String, String>();
			}
			String filename = getMapFileName();
			try {
				File file = new File(filename);
				if( file.isFile() && file.exists()) {
					InputStreamReader isr = new InputStreamReader(new FileInputStream(file));//字符输入流
					BufferedReader br = new BufferedReader(isr);
					String lineTxt = null;
					while ((lineTxt = br.readLine()) != null) {
						// Keeps only entries under this app's path, so one map file can serve
						// several apps. Each line is split on the two spaces that genFileMD5s
						// writes: the digest comes first and the path second.
						if(lineTxt.indexOf(appPath) != -1) {
							String[] fileKeyMap = lineTxt.split("  ");
							md5s.put(fileKeyMap[1], fileKeyMap[0]);
						}
					}
					isr.close();
					if (forceRefresh) {
						System.out.println("--------------------tomcat.md5sum File is reCreated--------------------");
					}
				}else{
					System.out.println("找不到指定的文件map");
				}
			} catch (Exception e) {
				System.out.println("读取文件map内容出错");
				e.printStackTrace();
			}
			// If the map file is absent, an empty map is still installed, and every later file
			// comparison then fails.
			fileMD5s = md5s;
		}
	}

	//文件MD5映射的文件名，main生成、过滤器读取的都是这个文件
	public static String getMapFileName(){
		return isWindows ? "E:/ApacheGroups/Tomcat7/webapps/ws.log" : "/var/ws.log" ;
	}

	/**
	 * FileName：要验证的文件名称
	 * req：当前请求
	 * 返回False，就是有错误了
	 */
	public static boolean checkFileEqual(String filename, HttpServletRequest req) {
		if(filename.endsWith("barcode")) {
			return true;
		}

		//不是应用根路径：后台action调用直接放行（redirectCustomPage.action检查其指向的页面），其余文件比对MD5
		if( !filename.equals(appPath)  && !(filename + (isWindows ? "\\" : "/")).equals(appPath) ){
			String checkPath = "";
			if( filename.endsWith(".action") ){
				if( !filename.endsWith("redirectCustomPage.action")) {
					return true;
				}else{
					// The "url" parameter is taken relative to WEB-INF. On Windows it is converted
					// to backslashes so that it matches the keys in the map.
					String webInfPath = req.getSession().getServletContext().getRealPath("/") + "WEB-INF/";
					checkPath = webInfPath + req.getParameter("url");
					checkPath = isWindows ? checkPath.replaceAll("/","\\\\") : checkPath;
					// Both paths are canonicalized, so a parameter such as "../x" that resolves
					// outside WEB-INF is rejected before any hashing.
					if (!isInsideDir(webInfPath, checkPath)) {
						return false;
					}
				}
			}else{
				checkPath = filename;
			}
			long begin = new Date().getTime();
			String md5 = MyMD5.getMD5(getFileContentBytes(checkPath));
			// A null digest lets the request through rather than blocking it.
			if(md5 == null){
				System.out.println(" null file:" + checkPath);
				return true;
			}
			long execTime = (new Date().getTime() - begin);
			System.out.println( "  real:" + checkPath + "  md5:" + md5 + "[" + execTime + "ms]");
			// A path with no entry in the map gives "", which never equals a digest, so the
			// request is refused and logged as not mapped.
			String fileMD5 = nTrim( fileMD5s.get(checkPath) );
			if(md5.equals(fileMD5)) {
				return true;
			}else{
				if(fileMD5.equals("")){
					System.out.println(" Error Page Not Exist Map---"+" Filename:" + checkPath + "  md5:" + md5);
				}else{
					System.out.println(" Error Page Changed---"+"Real:" + checkPath + "  md5:" + md5 + "[fileMD5:" + fileMD5 + "]");
				}
				return false;
			}
		}else{//主页
			// Each home page goes through the same check, so one altered page blocks the root
			// request.
			for(int i=0;i<homePages.length;i++) {
				if (!checkFileEqual(appPath + homePages[i], req)) {
					return false;
				}
			}
			return true;
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response,
						 FilterChain chain) throws ServletException, IOException {
		HttpServletRequest req = (HttpServletRequest) request;
		// Removes the context path so that getRealPath receives a path inside the app, e.g.
		// "/shop/a.html" becomes "/a.html".
		String uriName = req.getRequestURI().substring(req.getContextPath().length());
		String realPath = req.getSession().getServletContext().getRealPath(uriName);
		//访问wsFile16.html时重新读取文件MD5映射；检查失败时不继续处理请求
		if(realPath.endsWith("wsFile16.html")){
			// The refresh request only reloads the map. It is never forwarded, so the response is
			// left empty.
			getProjFileMD5s(true);
		}else{
			// When the check fails, the chain is skipped and nothing is written to the response.
			if (checkFileEqual(realPath, req)) {
				chain.doFilter(request, response);
			}
		}

	}
	public void init(FilterConfig config) throws ServletException {
		try {
			// A missing init parameter makes split throw on null, which falls back to the default
			// page list.
			homePages = config.getInitParameter("homepage").split(",");
		}catch (Exception e){
			homePages = new String[]{"login.jsp","login.html","index.jsp"};
		}
		webappPath = config.getServletContext().getRealPath("/");
		isWindows = System.getProperties().getProperty("os.name").substring(0, 5).toUpperCase().equals("WINDO") ? true: false;
		if (isWindows) {
			webappPath = webappPath.replaceAll("\\\\", "/");  //替换路径中的符号
		}
		if (!webappPath.endsWith("/")) {
			webappPath += "/";
		}
		//webappPath
		//E:/Data/ApacheGroups/apache-tomcat-7.0.55/webapps/customClassify/
		String[] arPaths = webappPath.split("/");
		// split drops the trailing empty string, so the last element is the app folder. Blanking
		// it before the join leaves the parent path with its trailing slash.
		appName = arPaths[arPaths.length-1]; //子系统名称
		arPaths[arPaths.length-1] = "";
		webappPath = StringUtils.join(arPaths,"/");
		appPath = webappPath + appName + "/";
		if(isWindows){
			webappPath = webappPath.replaceAll("/", "\\\\");
			appPath = appPath.replaceAll("/", "\\\\");
		}
		//获取工程文件map，key:文件绝对路径，value:文件MD5值
		getProjFileMD5s(false);
	}


	public void destroy() {
		fileMD5s.clear();
	}

	/**
	 * 生成文件中的MD5
	 * @param filePath 扫描的目录
	 * @param outFile 输出文件文件名称
	 *
	 */
	public static void genFileMD5s(String filePath , String outFile) {
		FileWriter fw = null;
		ArrayList<String> filelist=new ArrayList<String>();
		try {
			fw = new FileWriter(outFile);
			getFiles(filelist, filePath);
			for (int i = 0;i<filelist.size();i++) {
				try {
					System.out.println(filelist.get(i));
					// Each file is handled inside its own try, so one unreadable file is logged
					// and skipped without stopping the output.
					String md5 = MyMD5.getMD5(getFileContentBytes(filelist.get(i)));
					if(md5 == null){
						throw new IOException("无法读取文件");
					}
					fw.write(md5 + "  " + filelist.get(i));
					// Lines are separated by CRLF, with no newline after the last one; readLine
					// accepts that format.
					if(i!=filelist.size()-1){
						fw.write("\r\n");
					}
				}catch (Exception e1){
					System.out.println("生成文件MD5出错:" + filelist.get(i));
					e1.printStackTrace();
				}
			}
			fw.flush();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if(fw != null){
					fw.close();
				}
			}catch (IOException e1){}
		}
		filelist.clear();
		filelist=null;
		System.out.println("Generate tomcat.md5sum file finished。");

	}

	/**
	 * 获取指定目录下的所有文件名
	 *
	 * @param filelist 收集到的文件绝对路径
	 * @param filePath 扫描的目录
	 */
	public static void getFiles(ArrayList<String> filelist, String filePath) {
		File root = new File(filePath);
		File[] children = root.listFiles();
		// Recurses depth-first and collects only regular files, as absolute paths.
		for(File file : children) {
			if (file.isDirectory()) {
				getFiles(filelist, file.getAbsolutePath());
				System.out.println("目录:"+filePath+"下所有子目录"+file.getAbsolutePath());
			} else {
				filelist.add(file.getAbsolutePath());
				System.out.println("文件:"+filePath+"下所有子目录及其文件"+file.getAbsolutePath());
			}
		}
	}

	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Adding the separator to the base stops a sibling such as "WEB-INF2" from passing the
			// prefix test.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public static String nTrim(Object str){
		if(str==null) {
			return "";
		}
		return str.toString().trim();
	}

	/**
	 * Returns null for a missing file or a read error, and also when closing the channel or file
	 * fails, since a return in finally replaces the result.
	 */
	private static byte[] getFileContentBytes(String fName){
		File f = new File(fName);
		if(!f.exists()){
			return null;
		}
		FileChannel fc = null;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(fName, "r");
			fc = raf.getChannel();
			//fc.size()，获取文件长度
			MappedByteBuffer byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size()).load();
			// The mapped buffer is copied into an array sized to the file, so the caller gets
			// bytes that stay valid after the mapping is released.
			byte[] result = new byte[(int) fc.size()];
			if (byteBuffer.remaining() > 0) {
				byteBuffer.get(result, 0, byteBuffer.remaining());
			}
			//windows下释放映射，否则文件保持被占用
			try {
				if(isWindows){
					// unmap is a private static method, so it is opened with setAccessible, and
					// the receiver passed to invoke is ignored.
					Method m = FileChannelImpl.class.getDeclaredMethod("unmap", MappedByteBuffer.class);
					m.setAccessible(true);
					m.invoke(FileChannelImpl.class, byteBuffer);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			return result;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if(fc != null) {
					fc.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			try {
				if(raf != null) {
					raf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	public static void main(String[] args){
		// The platform flag must be set before getMapFileName, because the output path depends on
		// it.
		isWindows = System.getProperties().getProperty("os.name").substring(0, 5).toUpperCase().equals("WINDO") ? true: false;
		genFileMD5s(args.length > 0 ? args[0] : "E:/ApacheGroups/Tomcat7/webapps/", getMapFileName());
	}
}
