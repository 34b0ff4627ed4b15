/*
 * The same carousel, with a listener type of its own.
 */
package cn.androiddevelop.cycleviewpager.lib;

/**
 * 广告位的图片轮播
 */
public class CycleViewPagerGgw extends CycleViewPager {

	public interface GgwImageCycleViewListener extends ImageCycleViewListener {
	}
}
