/*
 * Runs the external ffmpeg program to read a video's duration and size, convert it to another
 * file, or grab one frame. The static block finds the ffmpeg binary, or downloads and unpacks it
 * into the temp directory. The constructor probes the input file and sets duration, width and
 * height. Callers then adjust the public option fields and call start or pic. Both go through
 * runFfmpeg, which runs the process, updates the progress fields as it goes, and turns known
 * ffmpeg error endings into exceptions.
 */
package tea.entity.convert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tea.entity.Filex;
import tea.entity.Http;
import tea.entity.MT;
import tea.entity.OS;

/**
 * 转换视频格式,因为java不含视频库,调用FFMPEG
 */
public class Video{
	/**
	 * Groups are frame count, output size in kB, elapsed time (either hh:mm:ss.xx or plain
	 * seconds) and bitrate in kbits/s.
	 */
	private final static Pattern progressPattern = Pattern.compile("frame= *(\\d+) .+ size= *(\\d+)kB time=([\\d.:]+) bitrate= *([\\d.]+)kbits/s");
	/**
	 * Starts as the bare entry name. It serves both as the Windows file name in the temp directory
	 * and as the name of the zip entry to pick, and is replaced by a full path once one is found.
	 */
	private static String ffmpegPath = "mpeg";
    private String durationText;
    private int sourceWidth,sourceHeight;

    public String file;
    public String error;

	public int duration;//s 源视频总秒数

    public int g = 12;
	public int keyint_min;//最小间隔的关键帧
    public boolean sameq;
    public int qscale,qmin,qmax;
    public int width,height;
    public int fps = 12;
	public String vcodec = "libx264";// 视频编码
	public float ss,t;//起始时间 指定播放时间
	public int vframes;//输出文件帧数
    public String dar;//display aspect ratio
	public int ar = 22050;
    public int ab;//音频数据流质量
    public int ac = 1;
	public boolean an;//Disable audio
    public String acodec;//音频编码
    public String title,author,copyright,comment;//metadata info

	public int frame,size;// 输出
    public float time,bitrate;// 输出(执行中得来)
    public int progress;//进度 0-100

	static{
		try{
			String tmpdir = System.getProperty("java.io.tmpdir");
			// On Windows the binary is looked for in the temp directory; elsewhere a fixed path is
			// used.
			String file = OS.isWin ? tmpdir +'/'+ ffmpegPath : "/usr/local/bin/ffmpeg";
			if(new File(file).exists()){
				ffmpegPath = file;
			}else{
				// The archive fetched depends on the OS.isWin flag.
				byte[] b = (byte[])Http.open("http://delivery.example/res/plugin/"+OS.isWin+".zip",null);
				ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(b));
				for(ZipEntry ze; (ze = zis.getNextEntry()) != null;){
					File fe = new File(tmpdir,ze.getName());
					// Backslashes become slashes so that runFfmpeg can cut the path at its last
					// '/' to find qt-faststart in the same directory.
					if(ffmpegPath.equals(ze.getName())) ffmpegPath = fe.getPath().replace('\\','/');
					// An entry is only written when the file on disk has a different length, so an
					// earlier extraction is reused.
					if(fe.length() != ze.getSize()) Filex.piped(zis,new FileOutputStream(fe));
				}
				zis.close();
			}
		}catch(Throwable t){
			// Failures are only logged and ffmpegPath keeps its current value.
			Filex.logs("Video.txt",t);
		}
	}
	
	public String getDuration(){
		return durationText;
	}
	
	public String getTime(){
		return MT.ss((int)time);
	}
/////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 读取视频的时长和尺寸
	 */
	public Video(String file)throws IOException{
		this.file = file;
		// With no options or output file, ffmpeg only prints the input's stream details, which are
		// parsed below; a missing input raises FileNotFoundException.
		String output = runFfmpeg(null,null);
		// Line breaks become "==" so each .+ can match across lines. Groups are: 1 duration
		// hh:mm:ss, 2 codec, 3 and 4 width and height, 5 the optional bracket holding DAR, 6 and 7
		// its ratio.
		Matcher m = Pattern.compile("Duration: ([\\d:]+).+ Video: (\\w+).+, (\\d+)x(\\d+)( \\[.*DAR (\\d+):(\\d+).*\\])?, ").matcher(output.replaceAll("\r|\n","=="));
		// If nothing matches, duration and all sizes stay 0.
		if(m.find()){
			durationText = m.group(1);
			duration = toSeconds(durationText);
			width = Integer.parseInt(m.group(3));
			height = Integer.parseInt(m.group(4));
			sourceWidth = width;
			sourceHeight = height;
			if((dar = m.group(5))!= null){
				// With a display aspect ratio, the width is rebuilt from the height: 720x576 with
				// DAR 16:9 gives 576*16/9 = 1024.
				width = sourceWidth = this.sourceHeight * Integer.parseInt(m.group(6)) / Integer.parseInt(m.group(7));
			}
		}
	}
	
	public boolean start(String file)throws IOException{
		return start(file,null);
	}

	/**
	 * A .mov input going to anything but .flv is first converted to a temporary flv at four times
	 * the requested size, with vcodec cleared. That flv then serves as the input, and the original
	 * name is restored at the end.
	 */
	public boolean start(String file,Writer out)throws IOException{// out监听进度
		String tmp = null;// 原文件
		if(this.file.endsWith(".mov") && !file.endsWith(".flv")){
			Video v = new Video(this.file);
			v.width = width * 4;
			v.height = height * 4;
			v.vcodec = null;
			tmp = this.file;
			this.file = file + System.currentTimeMillis() + ".flv";
			v.start(this.file,out);
		}
        error = null;
		File fd = new File(file);
		// Any old output is removed first, so the size check after conversion only sees the new
		// file.
		if(fd.exists()){
			fd.delete();
		}else{
			fd.getParentFile().mkdirs();
		}

		List<String> args = new ArrayList<String>();
		// Fits the output inside the requested box while keeping the source aspect. For a 1280x720
		// source asked for 640x640, wh1 1.78 > wh2 1, so h = 720*640/1280 = 360 and the result is
		// 640x360. If only one side is given, the other is derived from it.
		if(width > 0 || height > 0){
			int w = width;
			int h = height;
			if(width == 0){
				w = sourceWidth * height / sourceHeight;
			}else if(height == 0){
				h = sourceHeight * width / sourceWidth;
			}else{
	            float wh1 = (float)sourceWidth/sourceHeight;
	            float wh2 = (float)width/height;
	            if(wh1 > wh2){
	                h = sourceHeight * width / sourceWidth;
	            }else if(wh1 < wh2){
	                w = sourceWidth * height / sourceHeight;
	            }
			}
	        // Odd sizes are rounded up to even, for example 427 becomes 428.
	        if(w % 2 != 0) w++;
	        if(h % 2 != 0) h++;
			args.add("-s");
			args.add(w+"x"+h);
		}
		if(file.endsWith(".f4v")){
			args.add("-f");
			args.add("flv");
		}//FLV not writable with non-flv extensions
		if(ss > 0){
			args.add("-ss");// 起始时间, 单位为秒
			args.add(String.valueOf(ss));
		}
        // Entries 0 and 1 become -acodec and -vcodec options; the rest are passed as -metadata
        // key=value. Null values are left out.
        String[] textKeys = new String[] {"acodec","vcodec","title","author","copyright","comment"};
		Object[] textValues = new Object[] {acodec,vcodec,title,author,copyright,comment};
        for(int i=0; i<textKeys.length; i++){
			if(textValues[i] != null){
            	if(i > 1){
                	args.add("-metadata");
                	args.add(textKeys[i]+"="+textValues[i]);
				}else{
                	args.add("-"+textKeys[i]);
                	args.add((String)textValues[i]);
				}
			}
		}
        // Options whose value is zero are left out; fps is passed as -r.
        String[] numberKeys = new String[] {"ab","ac","ar","r","g","qscale","qmin","qmax","vframes"};
		int[] numberValues = new int[] {ab,ac,ar,fps,g,qscale,qmin,qmax,vframes};
        for(int i=0; i<numberKeys.length; i++){
			if(numberValues[i] != 0){
            	args.add("-"+numberKeys[i]);
            	args.add(String.valueOf(numberValues[i]));
			}
		}
        // Lets ffmpeg use encoders it marks as experimental.
        args.add("-strict");
        args.add("-2");
		// The target must be the last argument, because runFfmpeg reads it from there for mp4
		// post-processing.
		args.add(file);
		String o = runFfmpeg(args,out);// 开始执行
		// An empty or missing output counts as failure, and ffmpeg's collected text is kept in
		// error.
		if(fd.length() < 1L){
			fd.delete();// ffmpeg can't create output file for unsupported codec
            error = o;
		}else{
            // The last progress line may lag behind, so success forces time and progress to
            // complete.
            time = duration;
            progress = 100;
		}
		if(tmp != null){
			new File(this.file).delete();
			this.file = tmp;
		}
		return fd.exists();
	}	

	public boolean pic(int t,String file)throws IOException{
		// Seeks t seconds in, then writes one frame at the source size to file.
		runFfmpeg(Arrays.asList(new String[]{"-ss",String.valueOf(t),"-s",sourceWidth+"x"+sourceHeight,"-vframes","1",file}),null);
		return new File(file).exists();
	}	
	
	private String runFfmpeg(List args,Writer out)throws IOException{// 调用 ffmpeg, 返回其输出
        String newline,output;
		StringBuffer sb = new StringBuffer();
        int exit = 0;
        Process p = null;
        try{
            List<String> command = new ArrayList<String>();
			// The command is always ffmpeg -i input -y followed by the options; -y overwrites an
			// existing output.
			command.add(ffmpegPath);
			command.add("-i");
			command.add(file);
            command.add("-y");
			if(args != null) command.addAll(args);

			StringBuilder logs = new StringBuilder();
			for(int i=0; i<command.size(); i++) logs.append(command.get(i)+" ");
			Filex.logs("Video.txt",logs.toString());

			// Merging stderr into stdout lets a single read loop see both the progress lines and
			// the messages.
			p = new ProcessBuilder(command)
					.redirectErrorStream(true).start();
			InputStream is = p.getInputStream();
			long ts = System.currentTimeMillis();
			byte[] b = new byte[8192];
			// Each chunk read either updates the progress fields or is added to sb, so the
			// returned text leaves out chunks that held progress lines.
			for(int n; (n = is.read(b)) != -1;){
				String s = new String(b,0,n);
				Matcher m = progressPattern.matcher(s);
				if(m.find()){
					frame = Integer.parseInt(m.group(1));// 1612
					size = Integer.parseInt(m.group(2));// 11256
					 String ss = m.group(3);// 00:01:07.30
					// "00:01:07.30" has ':' at index 2 and goes through toSeconds, giving 67 with
					// the fraction dropped; otherwise the value is parsed as seconds.
					time = ss.charAt(2) == ':' ? toSeconds(ss) : Float.parseFloat(ss);// 67.3
					bitrate = Float.parseFloat(m.group(4));// 1372.6
					progress = (int)(time*100/duration);
					long now = System.currentTimeMillis();
					// Progress is pushed to the listener at most once every 2000 ms.
					if(out != null && now-ts >= 2000){
						ts = now;
						out.write("<script>f({size:"+ size +",time:'"+ getTime() +"',progress:"+ progress +"});</script>\n");
						out.flush();
					}
				}else{
					sb.append(s);
				}
           	}
			exit = p.waitFor();
			p.destroy();
			String target = command.get(command.size()-1);
			if(target.endsWith(".mp4")){
				// For mp4, the output is moved aside and qt-faststart rewrites it back to the
				// target name. If no target appears, the moved file is renamed back.
				String tmp = target +'_'+ ts +".tmp";
				File fd = new File(tmp);
				new File(target).renameTo(fd);
				new ProcessBuilder(Arrays.asList(new String[]{
						ffmpegPath.substring(0,ffmpegPath.lastIndexOf('/')+1)+"qt-faststart",tmp,target})).start().waitFor();
				File fd2 = new File(target);
				if(fd2.exists()){
					fd.delete();
				}else{
					fd.renameTo(fd2);
				}
			}
        }catch(Throwable t){
			// The process is stopped and the error logged, but the collected output is still
			// checked below.
			if(p != null) p.destroy();// 停止ffmpeg, 关闭其输出流
			Filex.logs("Video.txt",t);
			t.printStackTrace();
		}
        newline = System.getProperty("line.separator");
        output = sb.toString();
		Filex.logs("Video.txt",output);
        // Errors are detected by how the collected output ends; a missing input becomes
        // FileNotFoundException.
        if(output.endsWith(": No such file or directory"+ newline)){// 所需的视频文件不存在
            throw new FileNotFoundException(file);
        }
        String[] errors = new String[]{
            ": could not find codec parameters"+ newline,
            ": Invalid data found when processing input"+ newline,
            "Conversion failed!"+ newline,
            " - maybe incorrect parameters such as bit_rate, rate, width or height"+ newline,
            ": Option not found"+ newline,
            ": Error number -22 occurred"+ newline
        };
        // Known error endings become an IOException carrying the process exit code.
        for(int i=0; i<errors.length; i++){
            if(output.endsWith(errors[i])){
                throw new IOException(file + errors[i] +"  EXIT:"+ exit);
			}
        }
		return output;
	}
/////////////////////////////////////////////////////////////////////////////////////////////////////

    public static int toSeconds(String t){
        // Expects fixed positions "hh:mm:ss"; anything after is ignored, so "01:02:03.5" gives
        // 3723.
        return Integer.parseInt(t.substring(0,2)) * 3600
                + Integer.parseInt(t.substring(3,5)) * 60 + Integer.parseInt(t.substring(6,8));
    }
}
