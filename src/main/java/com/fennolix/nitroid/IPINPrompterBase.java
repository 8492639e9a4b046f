/*
 * Declares getters and setters for PIN suppression and PIN-active flags, a pokeActivity call, and
 * access to security configuration and account parameters.
 */
package com.fennolix.nitroid;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.SecurityConfig;

public interface IPINPrompterBase
{
	public void setSuppressPIN(boolean val);
	public boolean getSuppressPIN();
	public boolean getPINActive();
	public void setPINActive(boolean val);
	public void pokeActivity();
	SecurityConfig getSecurityConfig();
	AccountParameters getAccountParams();
}
