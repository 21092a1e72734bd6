package pl.com.galmelix.transport;

class PoolFiller extends Thread {

	final ConnectionPool pool;
	private static final String logPrefix = xorDecode("");

	// Odkodowanie zamaskowanej stałej tekstowej (XOR z kluczem cyklicznym)
	private static String xorDecode(String encoded){
		char[] chars = encoded.toCharArray();
		for( int i = 0; i < chars.length; i++ ){
			int key;
			switch( i % 5 ){
				case 0:
					key = 29;
					break;
				case 1:
					key = 29;
					break;
				case 2:
					key = 23;
					break;
				case 3:
					key = 79;
					break;
				default:
					key = 18;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public PoolFiller(ConnectionPool pool) {
		this.pool = pool;
	}

	@Override
	public void run(){

		if( ConnectionPool.isFilling(pool) ) return;	//Tylko jeden filler. Gdy już pracuje, natychmiast wyjdź.

		ConnectionPool.setFilling(pool, true);

		try {
		
			while( ConnectionPool.getConnections(pool).size() < ConnectionPool.getPoolSize(pool) ){

				int filling = ConnectionPool.getPoolSize(pool) - ConnectionPool.getConnections(pool).size(); 
				
				//Uruchom brakujące wątki otwierające połączenia (najwyżej dwa naraz)
				if( ConnectionPool.getOpenerCount(pool) < filling ){
					int requiredOpeners = filling - ConnectionPool.getOpenerCount(pool);
					if( requiredOpeners > 1 ){
						new ConnectionOpener(pool).start();
						new ConnectionOpener(pool).start();
					}else
						new ConnectionOpener(pool).start();
				}

				//uśpienie wątku, inaczej pętla zajmuje cały procesor
				Thread.sleep(50);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		ConnectionPool.setFilling(pool, false);

		//Nie jest zsynchronizowane, ale nie ma krytycznego znaczenia gdy pętla jeszcze coś dopisze.

		System.out.println(logPrefix + ConnectionPool.getConnections(pool).size());
	}

}
