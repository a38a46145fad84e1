package cn.ixvalia.nikap.core
