/*
 * Runs a subclass's check repeatedly until it passes or the attempts run out, then either throws
 * or only logs, depending on a force-through flag. Subclasses supply process() as one attempt and
 * getName() for messages, and may call getIPAndPort to render an address inside that name. An
 * attempt fails when process() returns false or throws, and only the most recent exception message
 * is kept for the final report.
 */
package com.torrerio.imanager.start.validation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Validator抽象类，表示验证器的抽象实现，负责重试机制等操作
 *
 */
public abstract class AbstractValidator implements Validator {
    protected static Logger logger = Logger.getLogger(AbstractValidator.class);

    private static Pattern ipPortPattern = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}:?\\d+");
    /**
     * When true, a final failure is only logged and validate returns normally, so later validators
     * still run.
     */
    private boolean forceThrough = false;

    public void setForceThrough(boolean forceThrough) {
        this.forceThrough = forceThrough;
    }

    @Override
    public void validate(int interval, int count) {
        String errMsg = "";
        for (int i = 0; i < count; i++) {
            logger.warn("try validate " + getName() + " " + (i + 1) + " times.");
            try {
                if (process()) {
                    logger.info(getName() + " validate successfully");
                    return;
                }
            } catch (Exception e) {
                errMsg = e.getMessage();
                logger.warn(e.getMessage());
            }
            // Sleeps only between attempts: count 3 with interval 5000 gives three tries and two
            // 5-second waits. The logged wait truncates to whole seconds, so 1500 ms shows as 1. A
            // count of 0 or less skips the loop and goes straight to failure.
            if (i < count - 1) {
                try {
                    logger.warn("wait " + TimeUnit.SECONDS.convert(interval, TimeUnit.MILLISECONDS) + " seconds");
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    logger.warn(e.getMessage());
                    // With the interrupt flag restored, every later Thread.sleep throws at once,
                    // so the remaining attempts run back to back without waiting.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // errMsg comes from the latest attempt that threw; a later attempt that merely returns
        // false does not clear it.
        if (!forceThrough) {
            logger.error(StringUtils.isEmpty(errMsg) ? getName() + " validate failed." : getName() + " validate failed. error message:" + errMsg);
            throw new IllegalArgumentException(StringUtils.isEmpty(errMsg) ? getName() + " validate failed." : getName() + " validate failed. error message:" + errMsg);
        } else {
            logger.error(StringUtils.isEmpty(errMsg) ? getName() + " validate failed." : getName() + " validate failed. error message:" + errMsg);
        }
    }

    public abstract boolean process() throws ClassNotFoundException, IOException, SQLException;

    public abstract String getName();

    protected String getIPAndPort(String address) {
        if (StringUtils.isEmpty(address))
            return address;

        Matcher matcher = ipPortPattern.matcher(address);
        if (matcher.find())
            return matcher.group();

        try {
            URL url = new URL(address);
            return url.getHost() + ":" + url.getPort();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
