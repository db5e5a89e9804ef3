/*
 * Runs a callback once for each row of a search ResultSet and then closes the set.
 */
package com.rl.alfresco.qms.repo.utils;

import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.ResultSetRow;

public final class ResultSetUtils {

	public static void HandleResultSet(final ResultSet rs, final ResultSetRunner rsr) {
		// Returns early only when both arguments are null.
		if(NullUtils.isNull(new Object[] {rs, rsr})) {
			return;
		}
		try {
			for(ResultSetRow row : rs) {
				rsr.handleResultRow(row);
			}
		}
		finally {
			// In finally, so the set is closed even when the callback throws; closeQuietly ignores
			// any error from close.
			closeQuietly(rs);
		}
	}

	public static void closeQuietly(final ResultSet rs) {
		if(null != rs) {
			try {
				rs.close();
			}
			catch(Exception e) { // Silently
				
			}
		}
	}

	public static interface ResultSetRunner {
		void handleResultRow(ResultSetRow row);
	}
}
