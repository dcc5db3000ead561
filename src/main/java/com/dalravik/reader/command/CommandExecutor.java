/*
 * Runs one command at a time against the reader over audio. execute first ends any earlier run,
 * then takes a lock shared by every executor and sets up the power supplier. It then builds a
 * receiver thread that records and a sender thread that plays the encoded command. Both workers
 * are gated by the shared PlaybackFlag, which execute sets just before starting them and stop
 * clears to end them. The response read through the CommandReader is stored on the command and its
 * checksum logged, and power is stopped on every exit path from the locked section.
 */
package com.dalravik.reader.command;

import com.dalravik.modem.autoconfig.AutoConfigResult;
import com.dalravik.modem.autoconfig.ConfigException;
import com.app.command.CommandReader;
import com.jalvino.io.AppLog;
import com.jalvino.io.EncodingModes;
import com.jalvino.io.PlaybackFlag;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class CommandExecutor {

    /**
     * Static, so execute calls are serialized across all CommandExecutor instances, not only
     * within one.
     */
    private static Lock lock = null;
    CommandReader commandReader = null;
    PowerSupplier powerSupplier = null;
    Thread recorderThread = null;
    Thread senderThread = null;

    static {
        lock = new ReentrantLock();
    }

    private AutoConfigResult config;


    public CommandExecutor(final AutoConfigResult config) {
        this.config = config;
    }


    public final void stop() {
        PlaybackFlag.setEnabled(false);
        if (commandReader != null) {
            commandReader.cancel();
        }

        if (powerSupplier != null) {
            powerSupplier.stopPower();
        }

        // tryLock only succeeds when no other thread holds the lock or this thread already does,
        // and the immediate unlock then leaves the hold count as it was.
        if (lock != null && lock.tryLock()) {
            lock.unlock();
        }

        // The workers poll the flag once a second, so they are joined: a worker left running
        // would see the next command set the flag again.
        try {
            Thread.sleep(200);
            if (senderThread != null) {
                senderThread.join();
            }
            if (recorderThread != null) {
                recorderThread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    public final void execute(final Command command) throws ConfigException, InterruptedException {
        if (command != null) {
            // Called before the lock is taken, so the previous command's workers have exited
            // before new ones are created.
            stop();

            // Clearing first means a read that throws leaves the response null rather than holding
            // the previous command's bytes.
            command.clearResponse();

            lock.lock();

            try {
                int requestFrequency = config.getOutputFrequency();

                int encodingMode = EncodingModes.encodingA;
                // Commands flagged isPowerOn select encodingB for the supplier waveform; all
                // others use encodingA.
                if (command.isPowerOn()) {
                    encodingMode = EncodingModes.encodingB;
                }

                // A change of encoding mode or frequency recreates the shared supplier.
                powerSupplier = PowerSupplier.obtain(requestFrequency, encodingMode);

                // startPower keeps a power thread that is still alive; otherwise stopPower
                // interrupts the running one.
                if (command.isHighSpeed()) {
                    powerSupplier.startPower();
                } else {
                    powerSupplier.stopPower();
                }

                AppLog.info("Command", "==> Executing command [" + command.getClass().getName() +
                        "]");

                commandReader = new CommandReader(config);

                if (command.isReceiveEnabled()) {
                    CommandReceiver responseReceiver = new CommandReceiver(config, commandReader);
                    // prepare runs before any thread starts, so a recorder that cannot be created
                    // throws here, and the finally block stops power and unlocks without a worker
                    // having started.
                    responseReceiver.prepare();

                    recorderThread = new Thread(responseReceiver);
                    recorderThread.setName("CommandExecutor.Receiver");
                } else {
                    recorderThread = null;
                }

                if (command.isSendEnabled()) {
                    CommandSender commandSender = new CommandSender(command,
                            config.getOutputFrequency(), config
                            .getOutputWaveDirection());
                    commandSender.prepareAudio();

                    senderThread = new Thread(commandSender);
                    senderThread.setName("CommandExecutor.Sender");
                } else {
                    senderThread = null;
                }

                // Set before either start, so neither worker's loop sees a cleared flag on its
                // first check.
                PlaybackFlag.setEnabled(true);

                // The recorder starts first so recording is already under way when the command
                // audio begins to play.
                if (recorderThread != null) {
                    recorderThread.start();
                }

                if (senderThread != null) {
                    senderThread.start();
                }

                // Runs on the calling thread while both workers are active; the returned bytes
                // become the response that hasValidChecksum checks next.
                command.setResponse(commandReader.readCommand());

                AppLog.debug("Command", "Command Format Valid? [" + command.hasValidChecksum() + "]");
            } finally {
                // A failed preparation or read also stops power and releases the lock.
                if (powerSupplier != null) {
                    powerSupplier.stopPower();
                }

                lock.unlock();
            }

        }
    }
}
