/*
 * Opens one HTTP connection to the pool's URL on its own thread, wraps it as a PooledConnection
 * and adds it to the pool's shared connection list under that list's lock.
 */
package pl.com.galmelix.transport;

import java.net.HttpURLConnection;

class ConnectionOpener extends Thread {

	final ConnectionPool pool;

	public ConnectionOpener(ConnectionPool pool) {
		this.pool = pool;
	}

	@Override
	public void run(){
		ConnectionPool.openerStarted(pool);

		try {
			HttpURLConnection con = (HttpURLConnection) ConnectionPool.getUrl(pool).openConnection();

			PooledConnection pc = new PooledConnection( pool, con );

			synchronized( ConnectionPool.getConnections(pool) ){
				ConnectionPool.getConnections(pool).add(pc);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached even when opening fails, because the exception is caught above, so start and
		// finish notices stay paired.
		ConnectionPool.openerFinished(pool);

	}

}
