/*
 * Answers every credential request from Java's Authenticator with one fixed username and password,
 * building a new PasswordAuthentication and char array on each call.
 */
package pl.com.galmelix.transport;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class CredentialAuthenticator extends Authenticator {

	private String username;
	private String password;

	public CredentialAuthenticator(String user, String password){
		username = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication(){
		return new PasswordAuthentication( username , this.password.toCharArray() );
	}

}
