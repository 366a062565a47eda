package com.zk.adengine.lk_view;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ParticleSystem {

	private Paint paint;
	private Random random = new Random();

	public ParticleSystem() {
		initPaint();
	}

	/**
	 * Picks a point at about distance r: dx in [0, r), dy = sqrt(r² - dx²), each with a random
	 * sign. Example: r 5, dx 3 gives dy 4. Values below 1 act as 1.
	 */
	private Point randomPoint(int i, int i2, int i3) {
		int i4 = i3 <= 0 ? 1 : i3;
		int nextInt = this.random.nextInt(i4);
		i4 = (int) Math.sqrt((i4 * i4) - (nextInt * nextInt));
		return new Point(i + randomSign(nextInt), randomSign(i4) + i2);
	}

	private int randomSign(int num) {
		if (this.random.nextBoolean()) {
			return num;
		}
		return 0 - num;
	}

	private void initPaint() {
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setDither(true);
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setMaskFilter(new BlurMaskFilter(5.0f, BlurMaskFilter.Blur.SOLID));
	}


	private int randomRange(int i, int shouldBeRandom) {
		if (shouldBeRandom != 0) {
			return this.random.nextInt(i / 4);
		}
		return this.random.nextInt(i);
	}

	/**
	 * Cubic Bezier; at t 0.5 the weights are 0.125, 0.375, 0.375, 0.125. Each step truncates to
	 * int, so small errors add up.
	 */
	private Point bezierPoint(float t, Point start, Point controlA, Point controlB, Point endPoint) {
		float f = 1-t;
		float tt = t*t;
		float ff = f*f;
		float fff = ff*f;
		float ttt = tt*t;

		Point point = new Point();
		point.x = (int) (fff * start.x);
		point.y = (int) (fff * start.y);

		point.x = (int) (point.x + 3 * ff * t * controlA.x);
		point.y = (int) (point.y + 3 * ff * t * controlA.y);

		point.x = (int) (point.x + 3 * f * tt * controlB.x);
		point.y = (int) (point.y + 3 * f * tt * controlB.y);

		point.x = (int) (point.x + ttt * endPoint.x);
		point.y = (int) (point.y + ttt * endPoint.y);

		return point;
	}


	public Paint getPaint() {
		return paint;
	}

	public void updateParticles(List<Particle> particles, ParticleConfig paperConfig) {
		if (paperConfig == null) return;


		Iterator<Particle> iterator = particles.iterator();

		//更新位置
		while (iterator.hasNext()) {
			
			Particle paint = iterator.next();


			//没有过期就随机一个
			if( paint.duration == 0){
				// randomRange divides its argument by 4 again in 14 of 15 cases. Random.nextInt
				// throws on a bound below 1, so distance must be at least 16.
				paint.duration = (randomRange(paperConfig.distance/4, random.nextInt(15)) + 1);
			}

			//刚开始就给他随机一个曲线路径
			if (paint.progress == 0) {

				// This value must be at least 1, or nextInt below throws.
				int i = (int) (paperConfig.distance / paperConfig.curveFactor.getValue());
				paint.start = new Point((int) (paint.x ), (int) (paint.y ));
				paint.end = randomPoint(paint.start.x, paint.start.y, (int) paint.duration);
				paint.control1 = randomPoint(paint.start.x, paint.start.y, random.nextInt(i));
				paint.control2 = randomPoint(paint.end.x, paint.end.y, random.nextInt(i));
			}

			//每次行走的速度变化
			paint.progress += paperConfig.speed.getValue();

			// t can pass 1 on the last step before the particle is reset.
			Point bezierPoint = bezierPoint(paint.progress / paint.duration, paint.start, paint.control1, paint.control2, paint.end);

			if (paint.progress <= paint.duration) {
				//过程中不断减小尺寸和透明度
				float decay = paperConfig.decay.getValue();
				paint.size -= decay;
				paint.alpha -= decay;

			} else if (paint.progress >= paint.duration) {
				// A finished particle is zeroed, which makes the check below remove it.
				paint.progress = paint.duration = paint.size = paint.alpha = 0;

			}

			paint.bounds.left = bezierPoint.x;
			paint.bounds.top = bezierPoint.y;

			paint.bounds.right = paint.bounds.left + (int) paint.size;
			paint.bounds.bottom = paint.bounds.top + (int) paint.size;


			
			if (paint.size <= 0 || paint.alpha <= 0) {
				iterator.remove();
			}
		}

	}
}
