package com.app.config;

import com.dalravik.reader.command.Command;

/**
 * The GetSetting command that AutoConfigThread sends to test a configuration: it asks the reader
 * for one of its settings (0x1F).
 */
public final class ShortRangeConfig extends Command {

    public ShortRangeConfig() {
        super(Command.cmd02521f03, 10000);
    }

    /**
     * Only an ACK with a matching LRC passes: a NAK means the reader did not take the command as
     * sent, so the wave direction it was sent with does not work.
     */
    @Override
    public boolean hasValidChecksum() {
        // The length check comes before response[0], so an empty reply fails instead of throwing.
        return response != null && response.length > 0 && response[0] == 0x06 && super.hasValidChecksum();
    }
}
