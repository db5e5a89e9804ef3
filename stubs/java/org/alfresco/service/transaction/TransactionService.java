// Stand-in for the Alfresco host: the transaction service.
package org.alfresco.service.transaction;

import org.alfresco.repo.transaction.RetryingTransactionHelper;

public interface TransactionService {
    boolean isReadOnly();

    RetryingTransactionHelper getRetryingTransactionHelper();
}
