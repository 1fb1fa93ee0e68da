/*
 * Runs external commands through ProcessBuilder with stderr merged into stdout. Results come back
 * as text, are piped to a stream, are streamed to a page as script calls, or are cut to what
 * follows the nth separator. String commands are split on single spaces, so arguments cannot
 * contain spaces or quotes. Each variant reads output to the end before waiting for exit and
 * destroys the process afterwards; exitValue is the shared wait step for two of them.
 */
package tea.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Writer;

public class OS {

	/**
	 * The match includes the trailing space after "Windows".
	 */
	public static boolean isWin = System.getProperty("os.name").startsWith(
			"Windows ");

	/**
	 * 执行shell并取输出，错误流将被合并
	 * 
	 * @param cmd
	 *            命令行
	 * @return 输出
	 * @throws IOException
	 */
	public static String exec(String cmd) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(cmd.split(" "))
				.redirectErrorStream(true);
		Process p = pb.start();
		// The whole output is read before waiting, so the process cannot block on a full pipe. The
		// exit code is appended in brackets, as in "done[0]".
		String ret = new String(Filex.read(p.getInputStream()));
		try {
			ret += "[" + p.waitFor() + "]";
		} catch (Throwable dummy) {
		}
		p.destroy();
		return ret;
	}

	/**
	 * 执行shell并输出到os，错误流将被合并
	 * 
	 * @param cmd
	 *            命令行
	 * @return 退出码
	 * @throws IOException
	 */
	public static int exec(String cmd, OutputStream os) throws IOException {		
		ProcessBuilder pb = new ProcessBuilder(cmd.split(" "))
		.redirectErrorStream(true);
		Process p = pb.start();		
		Filex.piped(p.getInputStream(), os);
		return exitValue(p, cmd);
	}

	/**
	 * 执行shell, 重定向输出到out, 错误流被合并, 忽略执行过程中输入流的提示
	 * 
	 * @param cmd
	 *            命令行
	 * @return 退出码
	 * @throws IOException
	 */
	public static int exec(String[] cmd, Writer out) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		Process p = pb.start();
		// 提示是否确定(Y/N)?
		OutputStream stdin = p.getOutputStream();
		// Answers a yes/no prompt with "Y", then closes stdin so further reads by the process get
		// end-of-input.
		stdin.write('Y');
		stdin.close();
		BufferedReader br = new BufferedReader(new InputStreamReader(p
				.getInputStream()));
		try {
			long offset = System.currentTimeMillis();
			String line;
			int index = 0;
			while ((line = br.readLine()) != null) {
				// 限制输出频率，200毫秒内的行跳过
				if (offset + 200 > System.currentTimeMillis()) {
					index++;
					continue;
				}
				// 去掉确定
				if (index == 0 && line.startsWith("是否确定(Y/N)?")) {
					// Drops the 10-character prompt text that precedes the first line.
					line = line.substring(10);
				}
				offset = System.currentTimeMillis();
				// Each line becomes a call f(index, 'text'). Backslashes become slashes, quotes
				// are escaped and "<" becomes \x3c, so the text can neither break the JavaScript
				// string nor close the script tag.
				out.write(new StringBuffer("<script>f(").append(index).append(",'")
						.append(line.replace('\\', '/').replace("'", "\\'").replace("<", "\\x3c")).append("')</script>")
						.toString());
				out.flush();
				index++;
			}
		} finally {
			br.close();
		}
		return exitValue(p, String.join(" ", cmd));
	}

	/**
	 * 等待进程结束并取退出码；被中断时结束进程并保留中断状态
	 */
	private static int exitValue(Process p, String cmd) throws IOException {
		try {
			p.waitFor();
		} catch (InterruptedException e) {
			p.destroy();
			// The interrupt flag is restored so callers can still see it; the command text goes
			// into the exception.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(cmd);
		}
		p.destroy();
		return p.exitValue();
	}

	/**
	 * 执行shell，返回第count个分隔符之后的输出，错误流将被合并
	 * 
	 * @param cmd
	 *            命令行
	 * @param separator
	 *            分隔符
	 * @param count
	 *            要跳过的分隔符个数，0则返回全部输出
	 * @return 输出
	 * @throws IOException
	 */
	public static String exec(String cmd, String separator, int count)
			throws IOException {
		ProcessBuilder pb = new ProcessBuilder(cmd.split(" "))
				.redirectErrorStream(true);
		Process p = pb.start();
		StringBuilder bui = new StringBuilder();
		InputStreamReader r = new InputStreamReader(p.getInputStream());
		int tot = 0;
		char[] cs = new char[8192];
		String rest = ""; // 上次读到的末尾，分隔符可能跨两次读取
		for (int len; (len = r.read(cs)) != -1;) {
			String s = new String(cs, 0, len);
			// With count 0 the whole output is returned.
			if (count == 0) {
				bui.append(s);
				continue;
			}
			// The kept tail of the previous chunk is prepended, so a separator split across two
			// reads is still found. With separator "--" and count 1, chunks "ab-" and "-cd" give
			// "cd".
			s = rest + s;
			int end = 0;
			// Searches from i plus the separator length, so matches never overlap. The first
			// search starts at 0 because i begins at minus that length.
			for (int i = -separator.length(); (i = s.indexOf(separator, i + separator.length())) != -1; end = i + separator.length()) {
				if (--count == 0) {
					bui.append(s.substring(i + separator.length()));
					break;
				}
			}
			// Keeps at most separator length minus one characters, and none before the end of the
			// last match, so no separator is counted twice.
			rest = s.substring(Math.max(end, s.length() - separator.length() + 1));
		}
		r.close();
		try {
			p.waitFor();
		} catch (InterruptedException dummy) {
		}
		p.destroy();
		return bui.toString();
	}

	/**
	 * 关机
	 */
	public static void shutdown() throws IOException {
		// Runs the Windows-style command that shuts down immediately and forces programs closed.
		exec("shutdown /f /s /t 0");
	}
}
