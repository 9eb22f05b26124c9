package com.af.v4.system.common.logic.service;

import org.springframework.stereotype.Service;

/**
 * 业务逻辑服务
 */
@Service
public class LogicService {
}
