// Stand-in for the ad SDK's start marker interface.
package com.qq.e.base;

public interface IStart {
}
