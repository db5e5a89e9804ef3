// Stand-in for the Alfresco host: the transaction service; it hands out the host's retrying transaction helper.
package org.alfresco.repo.transaction;

import org.alfresco.service.transaction.TransactionService;

public class TransactionServiceImpl implements TransactionService {
    private RetryingTransactionHelper retryingTransactionHelper;

    public void setRetryingTransactionHelper(RetryingTransactionHelper retryingTransactionHelper) {
        this.retryingTransactionHelper = retryingTransactionHelper;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public RetryingTransactionHelper getRetryingTransactionHelper() {
        return retryingTransactionHelper;
    }
}
