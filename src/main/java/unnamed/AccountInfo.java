/*
 * Holds an account's username, password and email, each starting as an empty string.
 */
package unnamed;

public final class AccountInfo {
	public String username;
	public String password;
	public String email;

	public AccountInfo() {
		this.username = "";
		this.password = "";
		this.email = "";
	}
}
