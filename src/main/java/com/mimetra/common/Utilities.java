/*
 * Stateless static helpers used across the app: formatting text dates and ages, formatting
 * numbers, unzipping and clearing folders, reading a file as UTF-8, looking up a host, producing
 * an MD5 hex string, and finding the distance to the nearest grid cell through DatabaseHelper.
 * Most of them turn a failure into a fallback value (0, an empty string, null or -1) rather than
 * throwing, so callers must check for those values.
 */
package com.mimetra.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** 公共工具函数 */
public class Utilities {

	/** 当前时间，格式 yyyy-MM-dd HH:mm:ss（可按文本排序，也可作数据库日期） */
	public static String getCurDate() {
		return getCurDate("yyyy-MM-dd HH:mm:ss");
	}

	public static String getCurDate(String pattern) {
		// A new formatter is built on every call, so no SimpleDateFormat instance is shared
		// between threads.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** 日期文本转为显示文本：今天只显示时间，今年显示月日，其余显示年月日 */
	public static String getTimeInfo(String dateText) {
		// Text shorter than 10 characters cannot hold yyyy-MM-dd, so it is returned unchanged, and
		// null becomes an empty string.
		if (dateText == null || dateText.length() < 10)
			return dateText == null ? "" : dateText;
		String day = dateText.substring(0, 10);
		// For text in getCurDate's format, characters 0–9 are the day and 11–15 are HH:mm; the
		// time part is used only when it is present.
		String time = dateText.length() >= 16 ? dateText.substring(11, 16) : "";
		if (day.equals(getCurDate("yyyy-MM-dd")))
			return time.length() > 0 ? "今天 " + time : "今天";
		// A day in the current year drops its year: it is shown as MM-dd.
		if (day.startsWith(getCurDate("yyyy")))
			return day.substring(5);
		return day;
	}

	/** 由出生日期 yyyy-MM-dd 计算周岁，无法计算时返回 0 */
	public static int getAge(String birthday) {
		if (birthday == null || birthday.length() < 10)
			return 0;
		try {
			Calendar birth = Calendar.getInstance();
			// Only the first 10 characters are parsed, so a trailing time part is ignored.
			birth.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birthday.substring(0, 10)));
			Calendar now = Calendar.getInstance();
			int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
			// The age goes down by one while this year's day of year has not yet reached the birth
			// day of year.
			if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR))
				age--;
			return age;
		} catch (ParseException e) {
			return 0;
		}
	}

	public static String NumberFormat(double value, String pattern) {
		return new DecimalFormat(pattern).format(value);
	}

	/** 解压 zipFile 到 toDir，返回解出的文件数，失败返回 0 */
	public static int Unzip(String zipFile, String toDir) {
		int count = 0;
		try {
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = zin.getNextEntry()) != null) {
				File out = new File(toDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are created for every file, because a file entry can come without
				// a separate directory entry before it.
				out.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(out);
				int len;
				while ((len = zin.read(buf)) > 0)
					fos.write(buf, 0, len);
				fos.close();
				// Only file entries are counted; directory entries are not.
				count++;
			}
			zin.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure reports 0, even if some files were already written.
			return 0;
		}
		return count;
	}

	/** 删除目录下的全部文件 */
	public static void DeleteDirFile(String dir) {
		// listFiles returns null when the path is not a readable directory, so the method does
		// nothing in that case.
		File[] files = new File(dir).listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				DeleteDirFile(f.getPath());
			f.delete();
		}
	}

	/** 读出文本文件的全部内容，失败返回空串 */
	public static String getFileInfo(String path) {
		try {
			InputStream in = new FileInputStream(path);
			// The buffer is sized from the file's length, and the loop keeps reading because one
			// read may return fewer bytes than asked.
			byte[] data = new byte[(int) new File(path).length()];
			int off = 0, len;
			while (off < data.length && (len = in.read(data, off, data.length - off)) > 0)
				off += len;
			in.close();
			// Only the off bytes actually read are decoded, so a short read adds no trailing zero
			// bytes.
			return new String(data, 0, off, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/** 解析主机地址，失败返回 null */
	public static InetAddress getIpAddress(String host) {
		try {
			return InetAddress.getByName(host);
		} catch (IOException e) {
			return null;
		}
	}

	public static String byteTOString(byte[] buf, int len) throws UnsupportedEncodingException {
		return new String(buf, 0, len, "UTF-8");
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so callers can still see that the thread was
			// interrupted.
			Thread.currentThread().interrupt();
		}
	}

	/** 32 位小写十六进制 MD5 */
	public static String getMd5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			// Any failure gives an empty string, including a null text, whose NullPointerException
			// is caught here.
			return "";
		}
	}

	/** 到最近网格单元中心点（GridCell.CellCenter "经度,纬度"）的距离，单位米；无数据返回 -1 */
	public static double getRoadPnt(DatabaseHelper db, double lon, double lat) {
		// -1 means no usable cell has been found yet; it is also the result when no cell is
		// usable.
		double best = -1;
		List<String> centers = db.executeScalarArray("select CellCenter from GridCell");
		for (String center : centers) {
			if (center == null)
				continue;
			String[] xy = center.split(",");
			// Rows whose text is not two numbers separated by a comma are skipped.
			if (xy.length < 2 || !baseinfo.Isnumber(xy[0].trim()) || !baseinfo.Isnumber(xy[1].trim()))
				continue;
			// Flat-earth approximation: one degree of longitude is about 111320 m times
			// cos(latitude), and one degree of latitude is about 110540 m. For example, 0.001° of
			// longitude at the equator is about 111 m.
			double dx = (Double.parseDouble(xy[0].trim()) - lon) * 111320 * Math.cos(Math.toRadians(lat));
			double dy = (Double.parseDouble(xy[1].trim()) - lat) * 110540;
			double d = Math.sqrt(dx * dx + dy * dy);
			if (best < 0 || d < best)
				best = d;
		}
		return best;
	}

	/**
	 * Delegates to baseinfo.Isnumber, the same check getRoadPnt uses.
	 */
	public static boolean Isnumber(String str) {
		return baseinfo.Isnumber(str);
	}
}
