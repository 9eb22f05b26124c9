package com.af.v4.system.common.log.service;

import org.springframework.stereotype.Service;

/**
 * 日志解析服务
 */
@Service
public class LogResolveService {
}
