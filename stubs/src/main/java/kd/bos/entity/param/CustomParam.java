// Stand-in for the host platform: a request for custom system parameters (search keys, group).
package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;

public class CustomParam {
	private Set<String> searchKeySet = new HashSet<>();

	public Set<String> getSearchKeySet() {
		return searchKeySet;
	}

	public void setSearchKeySet(Set<String> searchKeySet) {
		this.searchKeySet = searchKeySet;
	}

	public void setGroupNumber(String groupNumber) {
		// the stand-in's parameters (settings kd.param.<KEY>) are not grouped
	}
}
