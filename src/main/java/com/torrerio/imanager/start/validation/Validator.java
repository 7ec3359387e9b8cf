package com.torrerio.imanager.start.validation;

/**
 * 验证接口，定义验证操作
 *
 */
public interface Validator {
    /**
     * 验证以及重试机制
     * @param interval 重试时间间隔，毫秒为单位
     * @param count 重试次数
     */
    void validate(int interval, int count);
}
