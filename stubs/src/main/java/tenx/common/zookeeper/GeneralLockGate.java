// Stand-in for the maker's common library (tenx.common.zookeeper.GeneralLockGate): nodes and locks
// on a ZooKeeper ensemble, over the ZooKeeper client.
package tenx.common.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

import tenx.common.utils.config.AppConfig;

public class GeneralLockGate {

	private static final String LOCKS_NODE = "locks";
	private static final long LOCK_POLL_MILLIS = 20;
	private final ZooKeeper _zk;
	/** lock key -> path of its ephemeral sequential node */
	private final Map<UUID, String> _locks = new ConcurrentHashMap<UUID, String>();

	public GeneralLockGate(String appName) throws Exception {
		String hosts = AppConfig.getString("common.zookeeper.hosts");
		int timeout = AppConfig.getInt("common.zookeeper.session.timeout.ms");
		CountDownLatch connected = new CountDownLatch(1);
		_zk = new ZooKeeper(hosts, timeout, e -> {
			if (e.getState() == Watcher.Event.KeeperState.SyncConnected)
				connected.countDown();
		});
		if (!connected.await(timeout, TimeUnit.MILLISECONDS)) {
			_zk.close();
			throw new IllegalStateException("Cannot connect to ZooKeeper at " + hosts);
		}
	}

	public void createPersistentNodeIfNotExist(String path, String data) throws Exception {
		if (exists(path))
			return;
		int slash = path.lastIndexOf('/');
		if (slash > 0)
			createPersistentNodeIfNotExist(path.substring(0, slash), null);
		try {
			_zk.create(path, bytes(data), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		} catch (KeeperException.NodeExistsException e) {
			// created meanwhile by another client
		}
	}

	public void createPersistentNode(String path, boolean sequential) throws Exception {
		createPersistentNode(path, null, sequential);
	}

	public void createPersistentNode(String path, String data, boolean sequential) throws Exception {
		_zk.create(path, bytes(data), ZooDefs.Ids.OPEN_ACL_UNSAFE,
				sequential ? CreateMode.PERSISTENT_SEQUENTIAL : CreateMode.PERSISTENT);
	}

	public boolean exists(String path) throws Exception {
		return _zk.exists(path, false) != null;
	}

	public void watchNode(String path, Watcher watcher) throws Exception {
		_zk.exists(path, watcher);
	}

	public List<String> getChildren(String path) throws Exception {
		return new ArrayList<String>(_zk.getChildren(path, false));
	}

	public void remove(String path) throws Exception {
		try {
			for (String child : _zk.getChildren(path, false))
				remove(path + "/" + child);
			_zk.delete(path, -1);
		} catch (KeeperException.NoNodeException e) {
			// already gone
		}
	}

	public void close() throws InterruptedException {
		_zk.close();
	}

	/** Takes the lock on path and returns its key; waits by polling, so it may be called from a watch callback. */
	public UUID lock(String path) throws Exception {
		String locksPath = path + "/" + LOCKS_NODE;
		createPersistentNodeIfNotExist(locksPath, null);
		String node = _zk.create(locksPath + "/lock-", null, ZooDefs.Ids.OPEN_ACL_UNSAFE,
				CreateMode.EPHEMERAL_SEQUENTIAL);
		String name = node.substring(locksPath.length() + 1);
		try {
			while (true) {
				List<String> waiting = _zk.getChildren(locksPath, false);
				Collections.sort(waiting);
				if (waiting.get(0).equals(name))
					break;
				Thread.sleep(LOCK_POLL_MILLIS);
			}
		} catch (Exception e) {
			_zk.delete(node, -1);
			throw e;
		}
		UUID key = UUID.randomUUID();
		_locks.put(key, node);
		return key;
	}

	public void unlock(UUID key) throws Exception {
		String node = key == null ? null : _locks.remove(key);
		if (node != null) {
			try {
				_zk.delete(node, -1);
			} catch (KeeperException.NoNodeException e) {
				// the session that held it has ended
			}
		}
	}

	public String read(String path, UUID key) throws Exception {
		byte[] data = _zk.getData(path, false, null);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	public void write(String path, String text, UUID key) throws Exception {
		_zk.setData(path, bytes(text), -1);
	}

	private static byte[] bytes(String text) {
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}
}
