/*
 * Runs code in a fresh transaction, or defers it until the surrounding transaction has committed.
 */
package de.braretix.chat.util

import org.springframework.stereotype.Component
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.TransactionDefinition
import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager
import org.springframework.transaction.support.TransactionTemplate

@Component
class TransactionUtils(transactionManager: PlatformTransactionManager) {
  // the committed transaction's resources are still bound after commit: the block runs in a transaction of its own
  private val newTransaction = TransactionTemplate(transactionManager).apply {
    propagationBehavior = TransactionDefinition.PROPAGATION_REQUIRES_NEW
  }

  fun inNewTransaction(block: () -> Unit) = newTransaction.executeWithoutResult { block() }

  /**
   * With transaction synchronization active, the block runs only after a successful commit, never
   * on rollback, and in a new transaction; without it the block runs at once in the caller's
   * thread and without a new transaction.
   */
  fun afterCommit(block: () -> Unit) {
    if (TransactionSynchronizationManager.isSynchronizationActive()) {
      TransactionSynchronizationManager.registerSynchronization(object : TransactionSynchronization {
        override fun afterCommit() {
          inNewTransaction(block)
        }
      })
    } else {
      block()
    }
  }
}
