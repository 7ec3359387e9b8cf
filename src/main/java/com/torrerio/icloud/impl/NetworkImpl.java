package com.torrerio.icloud.impl;

import com.torrerio.icloud.api.Network;
import com.torrerio.icloud.commontypes.IPInfo;
import com.torrerio.icloud.commontypes.IPStatus;
import com.torrerio.icloud.impl.dao.ParamMapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;

/**
 * The pool of addresses that new virtual machines take (table ip_pool). {@link #init()} adds the configured
 * addresses: a comma-separated list of IPv4 addresses and ranges such as {@code 10.0.0.10-10.0.0.20}. On Docker the
 * engine gives the containers their addresses, the list is empty and the addresses iManager reports are not in the
 * pool.
 */
public class NetworkImpl implements Network {

	private SqlSession sqlSession;
	private String ips;
	private String netmask;
	private String gateway;

	public void setSqlSession(SqlSession sqlSession) {
		this.sqlSession = sqlSession;
	}

	public void setIps(String ips) {
		this.ips = ips;
	}

	public void setNetmask(String netmask) {
		this.netmask = StringUtils.trimToNull(netmask);
	}

	public void setGateway(String gateway) {
		this.gateway = StringUtils.trimToNull(gateway);
	}

	/**
	 * Each listed address is inserted as NON_ASSIGNED with the shared netmask and gateway; a null
	 * or empty list inserts nothing.
	 */
	public void init() {
		for (String ip : expand(ips)) {
			sqlSession.insert("Network.insertIP", ParamMapBuilder.create().put("ip", ip).put("netmask", netmask)
					.put("gateway", gateway).put("status", IPStatus.NON_ASSIGNED).map());
		}
	}

	@Override
	public List<IPInfo> getAvailableIPs(int count) {
		// A zero or negative count returns an empty list without a query.
		if (count <= 0) {
			return new ArrayList<IPInfo>();
		}
		return sqlSession.selectList("Network.selectAvailableIPs", ParamMapBuilder.create()
				.put("status", IPStatus.NON_ASSIGNED).put("count", count).map());
	}

	/**
	 * Marks up to {@code count} free addresses assigned and returns them; the caller gives back those it does not
	 * use with {@link #updateIPStatus(String, IPStatus)}.
	 */
	@Override
	public List<IPInfo> lockAvailableIPs(int count) {
		if (count <= 0) {
			return new ArrayList<IPInfo>();
		}
		// A random token tags the rows this call locks, so the select returns only those rows even
		// when other calls lock at the same time. The result may hold fewer than count addresses.
		String token = UUID.randomUUID().toString();
		sqlSession.update("Network.lockIPs", ParamMapBuilder.create().put("locked", IPStatus.ASSIGNED)
				.put("available", IPStatus.NON_ASSIGNED).put("token", token).put("count", count).map());
		return sqlSession.selectList("Network.selectLockedIPs", token);
	}

	@Override
	public void updateIPStatus(String ip, IPStatus status) {
		if (StringUtils.isBlank(ip) || status == null) {
			return;
		}
		// The address is trimmed to match the form stored by init.
		sqlSession.update("Network.updateStatus", ParamMapBuilder.create().put("ip", ip.trim()).put("status", status)
				.map());
	}

	private static List<String> expand(String list) {
		List<String> result = new ArrayList<String>();
		for (String item : StringUtils.split(StringUtils.defaultString(list), ',')) {
			String value = item.trim();
			if (value.isEmpty()) {
				continue;
			}
			int dash = value.indexOf('-');
			if (dash < 0) {
				// A single address is only validated; it is added as written after trimming.
				toLong(value);
				result.add(value);
				continue;
			}
			long first = toLong(value.substring(0, dash).trim());
			long last = toLong(value.substring(dash + 1).trim());
			// A range with equal ends gives one address.
			if (last < first) {
				throw new IllegalArgumentException("IP range " + value + " ends before it starts");
			}
			for (long address = first; address <= last; address++) {
				result.add(toAddress(address));
			}
		}
		return result;
	}

	private static long toLong(String address) {
		String[] parts = address.split("\\.");
		if (parts.length != 4) {
			throw new IllegalArgumentException("not an IPv4 address: " + address);
		}
		long value = 0;
		for (String part : parts) {
			int octet;
			try {
				octet = Integer.parseInt(part);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("not an IPv4 address: " + address, e);
			}
			if (octet < 0 || octet > 255) {
				throw new IllegalArgumentException("not an IPv4 address: " + address);
			}
			value = (value << 8) | octet;
		}
		return value;
	}

	private static String toAddress(long value) {
		// The inverse of toLong; 167772170 gives 10.0.0.10.
		return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "."
				+ (value & 0xFF);
	}
}
