package pl.com.galmelix.crypto.library.adapters;

import pl.com.galmelix.crypto.library.interfaces.ProgressListener;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapperFactory;

public abstract class BaseAdapter {
	
	private ProgressListener listener = null;
	
	protected CertificateInfoWrapperFactory certificateInfoFactory;
	
	public BaseAdapter() {
		this.certificateInfoFactory = new CertificateInfoWrapperFactory();
	}
	
	public void startStep(int nr) {
		if (listener != null) {
			listener.startStep(nr);	
		
		}
    }
	 
	public void endStep(int nr) {
	    if (listener != null) {		
	        listener.endStep(nr);
	    }
	}
	
	/**
	 * ustawienie obiektowi adaptera klasy, ktora zostanie powiadomiona o postepie pracy
	 * 
	    * @param listener obiekt klasy, ktora musi implementowac interfejs ProgressListener
	    */	
	   protected void setDelegate(ProgressListener listener){			
	       this.listener = listener;
	   }
}
