package com.qiniu.droid.rtc.core;

import com.qiniu.droid.rtc.QNRTCSetting;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * 处理点对点通讯
 */
final class PeerConnectionManager {
    // 音视频配置类
    private QNRTCSetting setting;
    private PeerConnectionFactory factory;
    /**
     * Holds one session per connection ID.
     */
    private HashMap<String, PeerSession> connections;

    /**
     * 创建 PeerConnectionManager 实例。
     * @param setting         音视频配置
     * @param factory         PeerConnectionFactory 对象
     */
    public PeerConnectionManager(QNRTCSetting setting, PeerConnectionFactory factory) {
        this.setting = setting;
        this.factory = factory;
        this.connections = new HashMap<>();
    }

    /**
     * 创建 PeerConnection。
     * @param servers          ICE 服务器
     * @param pcConstraints    约束类
     * @param connectionId     连接 ID
     * @return PeerSession 实例
     */
    public PeerSession createPeerConnection(LinkedList<PeerConnection.IceServer> servers,
                                                  MediaConstraints pcConstraints, String connectionId) {
        // Only constraints and connection ID are checked; servers go straight into the configuration.
        if (pcConstraints == null || connectionId == null) {
            Logging.e("PeerConnectionManager", "error: params is null");
            return null;
        }
        Logging.d("PeerConnectionManager", "Create peer connection.\n"
                + "PCConstraints: " + pcConstraints.toString());

        PeerConnection.RTCConfiguration config =
                new PeerConnection.RTCConfiguration(servers);
        // disable TCP candidates.
        config.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        config.keyType = PeerConnection.KeyType.ECDSA;
        config.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        // set bitrate.
        int startBitrate = setting.getVideoBitrate() + setting.getAudioBitrate();
        PeerSession qnPeerConnectionObserver = new PeerSession(connectionId, setting);
        PeerConnection pc = factory.createPeerConnection(config, pcConstraints, qnPeerConnectionObserver);
        pc.setBitrate(setting.getMinBitrate(), startBitrate, setting.getMaxBitrate());
        qnPeerConnectionObserver.setPeerConnection(pc);
        // A session already stored for this connection ID is replaced in the map and closed.
        PeerSession replaced = connections.put(connectionId, qnPeerConnectionObserver);
        if (replaced != null) {
            replaced.close();
        }
        Logging.i("PeerConnectionManager", "Peer connection created.");
        return qnPeerConnectionObserver;
    }

    /**
     * 根据连接 ID 获取 PeerSession 对象。
     * @param connectionId    连接 ID
     * @return PeerSession 对象，若不存在则为 null
     */
    public PeerSession getConnection(String connectionId) {
        return connections.get(connectionId);
    }

    /**
     * 获取所有的 PeerSession 对象。
     * @return PeerSession 对象列表
     */
    public Collection<PeerSession> getConnections() {
        // Returns the map's live view, so it reflects later creates and closes.
        return connections.values();
    }

    /**
     * 关闭该连接，并将缓存的 peerconnection 对象移除。
     * @param connectionId  连接 ID
     */
    public void closeConnection(String connectionId) {
        // The entry is removed before closing, so lookups no longer find a session being closed.
        PeerSession peer = connections.remove(connectionId);
        if (peer != null) {
            peer.close();
        }
    }

    /**
     * 关闭所有的 PeerConnection。
     */
    public void closeAll() {
        Collection<PeerSession> peers = connections.values();
        for (PeerSession peer : peers) {
            peer.close();
            Logging.i("PeerConnectionManager", "peerconnection close: " + peer.getUserId());
        }
        // Cleared only after every session is closed, since the loop iterates the map's own view.
        connections.clear();
    }
}
