/*
 * Runs every configured validator in list order with one shared interval and count. Because
 * validate throws unless force-through is set, the first hard failure stops the remaining
 * validators from running.
 */
package com.torrerio.imanager.start.validation;

import java.util.List;

/**
 * 验证器管理,执行验证操作，每个验证器都有它本身的重试机制，其中任何一个验证失败，则抛出异常
 *
 */
public class ValidatorManager {
    private int interval;
    private int count;
    private List<Validator> list;

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setList(List<Validator> list) {
        this.list = list;
    }

    public void validate() {
        // list must be set before this is called.
        for (int index = 0; index < list.size(); index++) {
            list.get(index).validate(interval, count);
        }
    }
}
