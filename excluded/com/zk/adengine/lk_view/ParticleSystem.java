/*
 * Moves a list of particles along random cubic Bezier curves, shrinking and fading them until they
 * are removed. updateParticles gives each new particle a lifetime and a curve, advances it by the
 * configured speed, and writes its square bounds for drawing with the shared glow paint.
 */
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
	 * Picks a point roughly on a circle of radius r around the centre. dx is random in 0..r−1 and
	 * dy completes the right triangle, so r 5 with dx 3 gives dy 4; each sign is then chosen at
	 * random. A radius of 0 or less becomes 1 because nextInt needs a positive bound.
	 */
	private Point randomPoint(int centerX, int centerY, int radius) {
		int r = radius <= 0 ? 1 : radius;
		int dx = this.random.nextInt(r);
		int dy = (int) Math.sqrt((r * r) - (dx * dx));
		return new Point(centerX + randomSign(dx), randomSign(dy) + centerY);
	}

	private int randomSign(int num) {
		if (this.random.nextBoolean()) {
			return num;
		}
		return -num;
	}

	private void initPaint() {
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setDither(true);
		this.paint.setStyle(Paint.Style.FILL);
		// A SOLID blur keeps the shape opaque and adds a 5-pixel glow around it.
		this.paint.setMaskFilter(new BlurMaskFilter(5.0f, BlurMaskFilter.Blur.SOLID));
	}


	/**
	 * Uses nextInt(bound/4) when quarter is non-zero and nextInt(bound) otherwise; the chosen
	 * bound must be positive.
	 */
	private int randomRange(int bound, int quarter) {
		if (quarter != 0) {
			return this.random.nextInt(bound / 4);
		}
		return this.random.nextInt(bound);
	}

	/**
	 * Cubic Bezier with weights (1−t)³, 3(1−t)²t, 3(1−t)t² and t³; at t 0.5 these are 0.125,
	 * 0.375, 0.375 and 0.125. Each partial sum is truncated to an int.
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

	public void updateParticles(List<Particle> particles, ParticleConfig config) {
		if (config == null) return;


		Iterator<Particle> iterator = particles.iterator();

		//更新位置
		while (iterator.hasNext()) {
			
			Particle particle = iterator.next();


			//没有过期就随机一个
			if( particle.duration == 0){
				// quarter is non-zero 14 times in 15, so duration is usually 1 +
				// nextInt(distance/16); for example, distance 160 gives 1..10. distance must be at
				// least 16 for both branches to get a positive bound.
				particle.duration = (randomRange(config.distance/4, random.nextInt(15)) + 1);
			}

			//刚开始就给他随机一个曲线路径
			if (particle.progress == 0) {

				// distance / curveFactor must come out at 1 or more, since nextInt below needs a
				// positive bound.
				int controlRange = (int) (config.distance / config.curveFactor.getValue());
				particle.start = new Point((int) (particle.x ), (int) (particle.y ));
				// The end lies about duration pixels from the start, and the two control points
				// sit near the start and the end.
				particle.end = randomPoint(particle.start.x, particle.start.y, (int) particle.duration);
				particle.control1 = randomPoint(particle.start.x, particle.start.y, random.nextInt(controlRange));
				particle.control2 = randomPoint(particle.end.x, particle.end.y, random.nextInt(controlRange));
			}

			//每次行走的速度变化
			particle.progress += config.speed.getValue();

			// t can exceed 1 on the last step, placing the point past the end.
			Point bezierPoint = bezierPoint(particle.progress / particle.duration, particle.start, particle.control1, particle.control2, particle.end);

			if (particle.progress <= particle.duration) {
				//过程中不断减小尺寸和透明度
				float decay = config.decay.getValue();
				particle.size -= decay;
				particle.alpha -= decay;

			} else if (particle.progress >= particle.duration) {
				// Zeroing size makes the check below remove the particle in this same call.
				particle.progress = particle.duration = particle.size = particle.alpha = 0;

			}

			particle.bounds.left = bezierPoint.x;
			particle.bounds.top = bezierPoint.y;

			particle.bounds.right = particle.bounds.left + (int) particle.size;
			particle.bounds.bottom = particle.bounds.top + (int) particle.size;


			
			// A particle is dropped once it has faded or shrunk, so the list must support
			// Iterator.remove.
			if (particle.size <= 0 || particle.alpha <= 0) {
				iterator.remove();
			}
		}

	}
}
