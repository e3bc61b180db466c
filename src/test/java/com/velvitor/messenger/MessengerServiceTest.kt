/*
 * Checks that a MessengerService created through Robolectric opens its Room database, and that
 * channels inserted through its DAO come back from MessagerController.messageChannels with every
 * field intact. The inserts run on another thread and block on get() before the read. The list is
 * sorted by userId because the order of arrival is not asserted.
 */
package com.velvitor.messenger

import com.velvitor.messenger.model.MessagerController
import com.velvitor.messenger.room.MessageChannel
import com.velvitor.messenger.service.MessengerService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class MessengerServiceTest {

    @Test
    fun serviceOpensItsDatabaseWhoseDaoStoresAndListsChannels() {
        val service = Robolectric.buildService(MessengerService::class.java).create().get()
        val dao = service.messengerDatabase.messageChannelsDao()
        // Room refuses database work on the main thread.
        Executors.newSingleThreadExecutor().submit {
            dao.insert(MessageChannel("alice", "Alice", 5L, byteArrayOf(1, 2)))
            dao.insert(MessageChannel("bob", "Bob", 7L, null))
        }.get()

        // blockingFirst waits for the stream's first emitted list.
        val channels = MessagerController.messageChannels.blockingFirst().sortedBy { it.userId }
        assertEquals(listOf("alice", "bob"), channels.map { it.userId })
        assertEquals(listOf("Alice", "Bob"), channels.map { it.nickname })
        assertEquals(listOf(5L, 7L), channels.map { it.lastReadTime })
        assertArrayEquals(byteArrayOf(1, 2), channels[0].cipherKey)
        // A null cipherKey is kept as null.
        assertEquals(null, channels[1].cipherKey)
    }
}
