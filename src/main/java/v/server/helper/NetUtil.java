/*
 * Static helpers that look up this host's network identity: a hash of interface hardware
 * addresses, a free or random TCP port, and local addresses chosen by family and scope.
 * getHostAddrs walks each interface that reports a hardware address and keeps the addresses an
 * IpFilter accepts. The four private filters first reject interfaces that are down or virtual
 * through AbsIpFilter, then test the address family and whether the scope is site-local or public.
 * The public getters try an internal address, then a public one, then InetAddress.getLocalHost, so
 * they never return null; each call enumerates the interfaces again.
 */
package v.server.helper;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * 本类是使用静态方法的网络工具，不是面向对象编程
 */
public final class NetUtil {

    /**
     * <h3>利用mac产生的机器码
     */
    protected static final int machineCode;
    static {
        // Folds every hardware-address byte, taken as unsigned 0-255, into a hash with multiplier
        // 31 across all interfaces in enumeration order, and overflow simply wraps. Interfaces
        // with no hardware address are skipped; if there are none, or on SocketException, the code
        // stays 0.
        int code = 0;
        try {
            byte[] code0;
            Enumeration<NetworkInterface> it = NetworkInterface.getNetworkInterfaces();
            if (it != null) {
                while (it.hasMoreElements()) {
                    if ((code0 = it.nextElement().getHardwareAddress()) == null) {
                        continue;
                    }
                    for (byte item : code0) {
                        code = code * 31 + (0XFF & item);
                    }
                }
            }
        } catch (SocketException e) {
            /*NOP*/
        }
        machineCode = code;
    }

    public static final int getMachineCode() {
        return machineCode;
    }

    /**
     * <h3>获取空闲的端口</h3>
     * <p>
     * 如果系统底层出错有可能会随机产生随机端口
     *
     * @return 随机可用端口号
     */
    public static final int getEnablePort() {
        // Binding to null lets the OS choose a free ephemeral port. The socket is closed in
        // finally, so the port is known free only at the moment of the call, and another process
        // may take it before the caller binds.
        ServerSocket server = null;
        try {
            server = new ServerSocket();
            server.bind(null);
            return server.getLocalPort();
        } catch (Exception e) {
            // Any failure to open or bind falls back to a random port whose availability is not
            // checked.
            return getRandomPort();
        } finally {
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                    /*NOP*/
                }
            }
        }
    }

    /**
     * <h3>产生随机端口号</h3>
     * <p>
     * 端口号范围大致在[10000, 50000)之间
     *
     * @return 返回随机端口
     */
    public static final int getRandomPort() {
        // floorMod keeps the offset in [0, 40000) even for a negative nanoTime, so results lie in
        // [10000, 50000); e.g. nanoTime 123456789 gives offset 16789 and port 26789.
        return (int) (10000L + Math.floorMod(System.nanoTime(), 40000L));
    }

    /**
     * <h3>起内部本机的IPv4地址</h3>
     * <p>
     * 请务必缓存结果到你项目中!<br>
     *
     * @return 可能会为空
     * @see #getHostAddrs()
     */
    private final static InetAddress _getLocalAddr4() {
        // Takes the first match in interface enumeration order, or null if there is none.
        List<InetAddress> addrs = getHostAddrs(LOCAL_FILTER_IPV4);
        return addrs.isEmpty() ? null : addrs.get(0);
    }

    /**
     * <h3>起对外本机的IPv4地址</h3>
     * <p>
     * 请务必缓存结果到你项目中!<br>
     *
     * @return 可能会为空
     * @see #getHostAddrs()
     */
    private final static InetAddress _getOutputAddr4() {
        List<InetAddress> addrs = getHostAddrs(OUT_FILTER_IPV4);
        return addrs.isEmpty() ? null : addrs.get(0);
    }

    /**
     * 请务必缓存结果到你项目中!<br>
     * 依次尝试：<br>
     * 1.内部IPv4。<br>
     * 2.外部IPv4。<br>
     * 3.本机地址(出错时为回环地址)。<br>
     *
     * @return 本机的一个地址
     */
    public static final InetAddress getLocalAddr4() {
        InetAddress address = _getLocalAddr4();
        if (address != null) {
            return address;
        }

        // Here a site-local IPv4 address wins over a public one; getOutputAddr4 tries them in the
        // reverse order.
        if ((address = _getOutputAddr4()) != null) {
            return address;
        }

        return _getLocalAddr();
    }

    /**
     * <h3>起对外本机的IPv4地址</h3>
     * <p>
     * 请务必缓存结果到你项目中!<br>
     * 没有对外地址时回退到{@link #getLocalAddr4()}
     *
     * @return 本机的一个地址
     * @see #getHostAddrs()
     */
    public static final InetAddress getOutputAddr4() {
        InetAddress address = _getOutputAddr4();
        if (address != null) {
            return address;
        }
        // Falls back to the full chain: internal IPv4, then public IPv4 enumerated a second time,
        // then the host address.
        return getLocalAddr4();
    }

    /**
     * <h3>起内部本机的IPv6地址</h3>
     * <p>
     * 请务必缓存结果到你项目中!<br>
     *
     * @return 可能会为空
     * @see #getHostAddrs()
     */
    private static final InetAddress _getLocalAddr6() {
        List<InetAddress> addrs = getHostAddrs(LOCAL_FILTER_IPV6);
        return addrs.isEmpty() ? null : addrs.get(0);
    }

    /**
     * <h3>起对外本机的IPv6地址</h3>
     * <p>
     * 请务必缓存结果到你项目中!<br>
     *
     * @return 可能会为空
     * @see #getHostAddrs()
     */
    private static final InetAddress _getOutputAddr6() {
        List<InetAddress> addrs = getHostAddrs(OUT_FILTER_IPV6);
        return addrs.isEmpty() ? null : addrs.get(0);
    }

    /**
     * <h3>获得本机的IP地址(一个)</h3>
     * <p>
     * 本方法采取最后手段回退，如果產生异常则调用{@link InetAddress#getLoopbackAddress()}方法.<br>
     *
     * @return 必然是有一个IP
     * @see #getHostAddrs()
     */
    private static final InetAddress _getLocalAddr() {
        try {
            // getLocalHost resolves the host name and may return an address of either family; the
            // loopback fallback keeps the result non-null.
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * 请务必缓存结果到你项目中!<br>
     * 依次尝试：<br>
     * 1.内部IPv6。<br>
     * 2.外部IPv6。<br>
     * 3.本机地址(出错时为回环地址)。<br>
     *
     * @return 本机的一个地址
     */
    public static final InetAddress getLocalAddr6() {
        InetAddress address = _getLocalAddr6();
        if (address != null) {
            return address;
        }

        // Same order as getLocalAddr4: site-local first, then public, then the host address, which
        // may not be IPv6.
        address = _getOutputAddr6();
        if (address != null) {
            return address;
        }

        return _getLocalAddr();
    }

    /**
     * <h3>起对外本机的IPv6地址</h3>
     * <p>
     * 请务必缓存结果到你项目中!<br>
     * 没有对外地址时回退到{@link #getLocalAddr6()}
     *
     * @return 本机的一个地址
     * @see #getHostAddrs()
     */
    public static final InetAddress getOutputAddr6() {
        InetAddress address = _getOutputAddr6();
        if (address != null) {
            return address;
        }
        return getLocalAddr6();
    }

    /**
     * <h3>读取全部本机IPv6,IPv4地址</h3>
     * <p>
     * <b>注意</b>规格如下<br>
     * 返回的表为一个可修改的表<br>
     * 如果产生错误，不抛出异常，而返回本表<br>
     *
     * @return 一定会有表，多数IP都有
     */
    public static final List<InetAddress> getHostAddrs() {
        return getHostAddrs(null);
    }

    /**
     * <h3>读取全部本机IPv6,IPv4地址</h3>
     * <p>
     * 如果产生错误，不抛出异常，而返回本表，返回的表为一个可修改的表
     *
     * @param filter IP过滤器
     * @return
     */
    public static final List<InetAddress> getHostAddrs(IpFilter filter) {
        // Collects into a LinkedList the caller may modify; on SocketException, whatever was
        // gathered before the failure is returned, possibly nothing.
        List<InetAddress> addrs = new LinkedList<InetAddress>();

        NetworkInterface network;
        Enumeration<NetworkInterface> nets;
        InetAddress ip;
        Enumeration<InetAddress> ips;

        try {
            nets = NetworkInterface.getNetworkInterfaces();
            if (nets == null) {
                return addrs;
            }

            while (nets.hasMoreElements()) {
                network = nets.nextElement();
                // Interfaces without a hardware address are skipped entirely, before any filter
                // runs.
                if (network.getHardwareAddress() == null) {
                    continue;
                }

                ips = network.getInetAddresses();
                if (ips == null) {
                    continue;
                }

                while (ips.hasMoreElements()) {
                    ip = ips.nextElement();

                    // A null filter accepts every address on the remaining interfaces.
                    if (filter != null && !filter.onFilter(network, ip)) {
                        continue;
                    }

                    addrs.add(ip);
                }
            }
        } catch (SocketException e0) {
            /*NOP*/
        }

        return addrs;
    }

    /**
     * <h3>是否为对外IP</h3>
     * <p>
     * 不能进行网络访问的地址<br>
     * 虚拟地址<br>
     *
     * @param addr
     * @return
     */
    public static final boolean isOutputAddr(InetAddress addr) {
        // Returns false for wildcard, site-local, loopback, link-local and every multicast
        // address, and true otherwise, so any address InetAddress classes as none of these counts
        // as public; addr must not be null.
        if (addr.isAnyLocalAddress()) { // 通配地址
            return false;
        }

        if (addr.isSiteLocalAddress()) { // 位于本网络的地址
            return false;
        }

        if (addr.isLoopbackAddress()) { // 回环地址
            return false;
        }

        if (addr.isLinkLocalAddress()) { // 链路本地地址, 如169.254.x.x, fe80::
            return false;
        }

        if (addr.isMCGlobal()) {
            return false;
        }

        if (addr.isMCLinkLocal()) {
            return false;
        }

        if (addr.isMCNodeLocal()) {
            return false;
        }

        if (addr.isMCSiteLocal()) {
            return false;
        }

        if (addr.isMCOrgLocal()) {
            return false;
        }

        if (addr.isMulticastAddress()) { // 组播地址
            return false;
        }

        return true;
    }

    /**
     * <h3>IP过滤器</h3>
     */
    public interface IpFilter {
        /**
         * @param network 网络设备
         * @param ip      IP
         * @return 返回通过则为true，否则为false
         */
        boolean onFilter(NetworkInterface network, InetAddress ip);
    }

    /**
     * Template filter whose final onFilter checks interface state, so subclasses only see
     * addresses on interfaces that are up and not virtual.
     */
    private abstract static class AbsIpFilter implements IpFilter {
        @Override
        public final boolean onFilter(NetworkInterface network, InetAddress ip) {
            try {
                if (!network.isUp()) {
                    return false;// 未启用
                }
                if (network.isVirtual()) {
                    return false;// 虚拟
                }
            } catch (SocketException e) {
                /*NOP*/
            }
            // If isUp or isVirtual throws SocketException, the state checks are abandoned and the
            // address is still passed to onFilter0.
            return onFilter0(network, ip);
        }

        protected abstract boolean onFilter0(NetworkInterface network, InetAddress ip);
    }

    /**
     * 外部IPV4(验证可见性+不是Site的)
     */
    private static final IpFilter OUT_FILTER_IPV4 = new AbsIpFilter() {
        @Override
        public boolean onFilter0(NetworkInterface network, InetAddress ip) {
            // Public scope is tested first, then only IPv4 addresses are accepted.
            if (isOutputAddr(ip)) {
                return ip instanceof Inet4Address;
            }
            return false;
        }
    };
    /**
     * 外部IPV6(验证可见性+不是Site的)
     */
    private static final IpFilter OUT_FILTER_IPV6 = new AbsIpFilter() {
        @Override
        public boolean onFilter0(NetworkInterface network, InetAddress ip) {
            // Public scope is tested first, then only IPv6 addresses are accepted.
            if (isOutputAddr(ip)) {
                return ip instanceof Inet6Address;
            }
            return false;
        }
    };
    /**
     * 内部IPV4(验证Site可达)
     */
    private static final IpFilter LOCAL_FILTER_IPV4 = new AbsIpFilter() {
        @Override
        public boolean onFilter0(NetworkInterface network, InetAddress ip) {
            /*
             * 只能通过Site到达，例如192.168.xx.xx
             */
            if (ip.isSiteLocalAddress()) {
                return ip instanceof Inet4Address;
            }
            return false;
        }
    };

    /**
     * 内部IPV6(验证Site可达)
     */
    private static final IpFilter LOCAL_FILTER_IPV6 = new AbsIpFilter() {
        @Override
        public boolean onFilter0(NetworkInterface network, InetAddress ip) {
            // For IPv6, isSiteLocalAddress matches only the fec0::/10 prefix, so link-local and
            // other IPv6 ranges are not picked by this filter.
            if (ip.isSiteLocalAddress()) {
                return ip instanceof Inet6Address;
            }
            return false;
        }
    };
}
