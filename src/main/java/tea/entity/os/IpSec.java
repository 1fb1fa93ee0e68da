/*
 * Manages a Windows IPsec block list through netsh commands and keeps an in-memory blacklist. The
 * static block makes sure a policy with a blocking rule and filter list exists and is assigned.
 * find parses netsh's verbose output, with Chinese labels, into IpSec objects by reflection.
 * Instance add and delete create or remove single filters, and delete(days) removes timestamped
 * filters older than a cutoff. The static add and doubt record suspect addresses in BLACK, with
 * doubt escalating after repeated reports.
 */
package tea.entity.os;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tea.entity.Cache;
import tea.entity.Filex;
import tea.entity.MT;
import tea.entity.OS;

public class IpSec{
	/**
	 * Holds the per-address report counts used by doubt.
	 */
	static final Cache cache = new Cache(10);
	/**
	 * Must be set before add(String,String) is called; an address it matches is never blacklisted.
	 */
	public static Pattern WHITE;
	public static final String[] SERVER_TYPE = new String[] {"ME","ANY","DNS","WINS","DHCP","GATEWAY"};
	/**
	 * Lined up by index with SERVER_TYPE; the last entry has no type and its value is kept as is.
	 */
	public static final String[] SERVER_NAME = new String[] {"<我的 IP 地址>","<任何 IP 地址>","< DNS SERVER >","< WINS SERVER >","< DHCP SERVER >","< DEFAULT GATEWAY >","一个特定的IP地址"};
	public static final String[] PROTOCOL_TYPE = new String[] {"ANY","ICMP","TCP","UDP","RAW"};

	/**
	 * Maps each address to the first cause recorded for it.
	 */
	public static HashMap BLACK = new HashMap();
	static{
		try{
			String value = OS.exec("netsh ipsec static show rule name=rule policy=policy");
			// Reads the five-digit code after "ERR IPSec[". For 5060 the policy is created, and
			// the code then continues as 5064 so that the filter list, action and rule are created
			// too.
			int c = value.startsWith("ERR IPSec[")? Integer.parseInt(value.substring(10,15)) : 0;
			if(c == 5060){
				Filex.logs("IpSec_ss.txt","policy:"+ OS.exec("netsh ipsec static add policy name=policy activatedefaultrule=no assign=yes"));
				c = 5064;
			}
			if(c == 5064){// 缺少规则。
				// A loopback filter is added so that the filter list exists before the rule refers
				// to it.
				OS.exec("netsh ipsec static add filter filterlist=list srcaddr=127.0.0.1 dstaddr=ME");
				OS.exec("netsh ipsec static add filteraction name=action action=block");
				OS.exec("netsh ipsec static add rule name=rule policy=policy filterlist=list filteraction=action");
			}
            OS.exec("netsh ipsec static set policy name=policy assign=yes");
		}catch(Throwable t){
			Filex.logs("IpSec.txt",t);
		}
	}

	public static ArrayList find(int offset,int count)throws IOException{
/*名称
源 IP 地址
目标 IP 地址 
镜象
协议 
源端口
目标端口 
描述
操作 为一个过滤列表
过滤操作

Name
Source IP address
Destination IP address 
Mirrored
Protocol 
Source port
Destination port 
Description
Operation 
Filter Operation */
		HashMap map = new HashMap();
		map.put("描述","description");
		map.put("已镜像","mirrored");
		map.put("源 IP 地址","srcaddr");
		map.put("目标 IP 地址","dstaddr");
		map.put("协议","protocol");
		map.put("源端口","srcport");
		map.put("目标端口","dstport");
		ArrayList list = new ArrayList();
		String value = OS.exec("netsh ipsec static show filterlist name=list level=verbose");
		// Skips the header up to the dashed separator; with no separator an empty list is
		// returned.
		int i = value.indexOf("---------");
		if(i == -1) return list;
		value = value.substring(i+9);
		IpSec ipsec = null;
        // Parses each "label : value" line. A description label starts a new record, and the lines
        // after it fill that record.
        for(Matcher m = Pattern.compile("([^:]+) +: (.+)").matcher(value); m.find();){
			String name = m.group(1).trim();
			String val = m.group(2).trim();
			if("描述".equals(name)){
				ipsec = new IpSec();
				list.add(ipsec);
			}
			// Turns the label into a field name; labels not in the map are skipped.
			if((name = (String)map.get(name)) == null) continue;
			for(int j=0; j<SERVER_TYPE.length; j++){// 字符枚举值转换; 一个特定的 IP 地址没有对应的类型, 原样保留
				if(SERVER_NAME[j].equals(val)) val = SERVER_TYPE[j];
			}
			try{
				Field fd = IpSec.class.getField(name);
				String type = fd.getType().getName();
				if("int".equals(type)){
					// For int fields, "任何" (any) leaves the value 0.
					if(!"任何".equals(val)) fd.setInt(ipsec,Integer.parseInt(val));
				}else if("boolean".equals(type)){
					fd.setBoolean(ipsec,"是".equals(val));
				}else{
					// add() writes descriptions as ten digits of epoch seconds, then '&', then the
					// text. Here the digits go into time and only the text is kept.
					if(name.equals("description") && val.length() > 10 && val.charAt(10) == '&'){
                        ipsec.time = Integer.parseInt(val.substring(0,10));
                        val = val.substring(11);
                    }
					fd.set(ipsec,val);
				}
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * The last address whose filter creation returned too little output; later add() calls skip
	 * it.
	 */
	static String failedAddr;
	public String srcaddr;
	public String dstaddr;
	public String protocol;
	public int srcport,dstport,time;
	public String description;
	public boolean mirrored;// 是否同时匹配反方向的数据包

	public String delete()throws IOException{
		Filex.logs("IpSec.txt","DEL "+ srcaddr);
		return OS.exec("netsh ipsec static delete filter filterlist=list srcaddr="+ srcaddr +" dstaddr="+ dstaddr);
	}

    public static synchronized String add(String ip,String cause)throws IOException{
		// Returns "白名单" for a whitelisted address. Otherwise it records the address once, keeping
		// the first cause, and returns "跳过".
		if(WHITE.matcher(ip).find()) return "白名单";
		if(!BLACK.containsKey(ip)){
			BLACK.put(ip,cause);
            Filex.logs("IpSec.add.txt",ip+","+ cause);
		}
		return "跳过";
    }

    public static synchronized void doubt(String ip,String cause)throws IOException{
        // The count goes up by one on each report; the tenth report for an address blacklists it
        // and clears its count.
        int n = MT.f(cache.get(ip),0) + 1;
		Filex.logs("IpSec.txt","地址："+ ip +",　原因："+ cause +",　次数："+ n);
        if(n < 10){
            cache.put(ip,new Integer(n));
        }else{
            add(ip,cause);
            cache.remove(ip);
        }
    }
/////////////////////////////////////////////////////////////////////////////////////////////////////

	public String add()throws IOException{
		StringBuilder val = new StringBuilder();
		// srcaddr may hold several addresses separated by CRLF, and each gets its own filter.
		for(String addr : srcaddr.split("\r\n")){
			if(!addr.equals(failedAddr)){
				// The description is prefixed with the current epoch seconds and '&' so that find
				// and delete(days) can recover the age. NUL characters are replaced by '.'.
				String s = OS.exec("netsh ipsec static add filter filterlist=list srcaddr="+ addr +" dstaddr="+ dstaddr +" protocol="+ protocol +" srcport="+ srcport +" dstport="+ dstport +" description=\""+ System.currentTimeMillis()/1000 +"&"+ description.replace('\0','.') +" \" mirrored="+ (mirrored ? "yes":"no")).trim();
				Filex.logs("IpSec.txt","add:"+ addr +" str:"+ s +" desc:"+ description);
				// Output shorter than 4 characters counts as failure; otherwise the text after its
				// first ':' is reported.
				if(s.length()<4){
					failedAddr = addr;
				}else{
					val.append("<br/>"+ addr +"："+ s.substring(s.indexOf(':')+1));
				}
			}
		}
		return val.toString();
	}
	
	public static int delete(int days)throws IOException{
		int n = 0;
        // The cutoff is now minus days*86400 seconds. Filters with time 0, which have no
        // timestamp, are never removed.
        int now = (int)(System.currentTimeMillis()/1000) - 86400 * days;// 前几天算起
		ArrayList list = find(0,Integer.MAX_VALUE);
		for(int i=0; i<list.size(); i++){
			IpSec ipsec = (IpSec)list.get(i);
			if(ipsec.time != 0 && ipsec.time <= now){
				ipsec.delete();
				n++;
			}
		}
		return n;
	}
}
