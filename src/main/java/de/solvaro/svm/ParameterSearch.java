package de.solvaro.svm;

import de.solvaro.libsvm.wrapper.ClassificationProblem;
import de.solvaro.libsvm.wrapper.Svm;
import de.solvaro.libsvm.wrapper.SvmConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import libsvm.svm_parameter;

/**
 * Searches SVM kernel parameters on a grid, using cross validation accuracy as quality measure.
 */
public class ParameterSearch {

  /** Enables (more) debug output. */
  private static final boolean DEBUG = false;
  /** The maximum number of parallel threads. */
  private static final int MAX_NUM_THREADS = Runtime.getRuntime().availableProcessors();
  /** The minimum exponent to base 2 for C (log2(0.03125) = -5). */
  private static final double MIN_EXP_COST = -5;
  /** The maximum exponent to base 2 for C (log2(32768) = 15) */
  private static final double MAX_EXP_COST = 15;
  /** The minimum exponent to base 2 for gamma (log2(0.00003) = -15). */
  private static final double MIN_EXP_GAMMA = -15;
  /** The maximum exponent to base 2 for gamma (log2(8) = 3) */
  private static final double MAX_EXP_GAMMA = 3;
  /** The minimum polynomial kernel degree. */
  private static final int MIN_DEGREE = 2;
  /** The maximum polynomial kernel degree. */
  private static final int MAX_DEGREE = 6;
  /** The number of sample points on one axis of the coarse grid. */
  private static final int GRID_SIZE_COARSE = Math.max(MAX_NUM_THREADS, 16);
  /** The number of sample points on one axis of the refined grid. */
  private static final double GRID_SIZE_FINE = GRID_SIZE_COARSE * 0.5;

  /** The thread pool running the grid searches. */
  private final ExecutorService threadPool;
  /** The data used for the parameter search */
  private final ClassificationProblem trainingData;
  /** The SVM configuration. */
  private SvmConfiguration svmConfig;
  /** The best SVM parameters, measured by cross validation scores. */
  private Result bestParameters;
  /** The worst SVM parameters, measured by cross validation scores. */
  private Result worstParameters;
  /** The grid search results of the search grid. */
  private ConcurrentHashMap<Integer, Result> searchResults = new ConcurrentHashMap<Integer, Result>();

  /**
   * Constructs a new ParameterSearch.
   * 
   * @param trainingData
   *          The training data used for the parameter search.
   * @param kernelType
   *          The kernel type, defined in {@link de.solvaro.libsvm.wrapper.SvmConfiguration}.
   * @throws IllegalArgumentException
   *           If configuration is invalid.
   * @throws UnsupportedOperationException
   *           If the kernel is linear.
   */
  public ParameterSearch(ClassificationProblem trainingData, int kernelType)
      throws IllegalArgumentException {
    if (kernelType == svm_parameter.LINEAR) {
      throw new UnsupportedOperationException("Linear kernels do not have paramters to optimize");
    }
    // The linear kernel is rejected first, so a configuration is only built and validated for
    // kernels that have parameters to search.
    this.svmConfig = new SvmConfiguration(kernelType);
    if (!svmConfig.validateConfiguration(trainingData)) {
      throw new IllegalArgumentException("SvmConfiguration invalid");
    }
    this.trainingData = trainingData;
    // The pool size equals the number of processors, the same bound split uses for the number of
    // parts.
    threadPool = Executors.newFixedThreadPool(MAX_NUM_THREADS);
  }

  /**
   * Performs a grid search in the parameter space for C and gamma. The grid will be seached two
   * times, first for a coarse, and then for a refined range around the best parameters. If a
   * polynomial kernel is used, the degrees from MIN_DEGREE to MAX_DEGREE are searched instead of
   * gamma.
   * 
   * @param numCvFolds
   *          The number of cross validation forlds used as quality measure.
   * @return The svmConfig with the best available parameters, measured by accuracy.
   */
  public SvmConfiguration startGridSearch(int numCvFolds) {
    // Check for valid parameters
    if (numCvFolds < 2) {
      throw new IllegalArgumentException("Invalid number of cross validation folds, must be at " +
          "least 2.");
    }
    // Disable log messages of libsvm
    Svm.disableConsoleLogs();

    // Now start the search
    if (svmConfig.kernel_type == svm_parameter.POLY) {
      // Only the X samples of this grid are used. Degrees are listed explicitly below as whole
      // numbers 2 to 6, while the grid's Y axis is needed only for its step size in refineGrid.
      Grid coarseGrid = new Grid(MIN_EXP_COST, MAX_EXP_COST, MIN_DEGREE, MAX_DEGREE, GRID_SIZE_COARSE);
      List<Double> valuesX = coarseGrid.getSamplesX();
      List<Double> valuesY = new LinkedList<Double>();
      for (int i = MIN_DEGREE; i < MAX_DEGREE + 1; i++) {
        valuesY.add((double) i);
      }
      // split creates at most MAX_NUM_THREADS parts, matching the pool size, so each part can run
      // on its own thread.
      List<List<Double>> splittedValuesX = split(MAX_NUM_THREADS, valuesX);
      startMultiThreadedGridSearch(numCvFolds, splittedValuesX, valuesY);
      bestParameters = getBestResult(null, "Coarse");
      // The worst result is taken from the coarse run only; the fine run does not change it.
      worstParameters = getWorstResult();
      // The Y range of the refined grid is computed but unused here, since only the best degree is
      // searched again.
      Grid fineGrid = coarseGrid.refineGrid(bestParameters, GRID_SIZE_FINE);
      valuesX = fineGrid.getSamplesX();
      // Only the best degree is searched on the fine grid
      valuesY = new LinkedList<Double>();
      valuesY.add(bestParameters.bestY);
      splittedValuesX = split(MAX_NUM_THREADS, valuesX);
      startMultiThreadedGridSearch(numCvFolds, splittedValuesX, valuesY);
      bestParameters = getBestResult(bestParameters, "Fine");
      // After shutdown the pool accepts no new tasks, so startGridSearch can run only once per
      // instance.
      threadPool.shutdown();
      // The grid axes hold base-2 exponents, so bestX = 3 gives C = 8.
      svmConfig.setC(Math.pow(2, bestParameters.bestX));
      // The degree was searched as a double and is truncated back to an int.
      svmConfig.setDegree((int) bestParameters.bestY);
      svmConfig.setGamma(1.0 / trainingData.getMaxFeatureIndex());
      svmConfig.validateConfiguration(trainingData);
    } else if (svmConfig.kernel_type == svm_parameter.SIGMOID ||
        svmConfig.kernel_type == svm_parameter.RBF) {

      Grid coarseGrid;
      coarseGrid = new Grid(MIN_EXP_COST, MAX_EXP_COST, MIN_EXP_GAMMA, MAX_EXP_GAMMA,
          GRID_SIZE_COARSE);
      List<Double> valuesX = coarseGrid.getSamplesX();
      List<Double> valuesY = coarseGrid.getSamplesY();
      List<List<Double>> splittedValuesX = split(MAX_NUM_THREADS, valuesX);
      startMultiThreadedGridSearch(numCvFolds, splittedValuesX, valuesY);

      bestParameters = getBestResult(null, "Coarse");
      worstParameters = getWorstResult();

      Grid fineGrid = coarseGrid.refineGrid(bestParameters, GRID_SIZE_FINE);
      valuesX = fineGrid.getSamplesX();
      valuesY = fineGrid.getSamplesY();
      splittedValuesX = split(MAX_NUM_THREADS, valuesX);
      startMultiThreadedGridSearch(numCvFolds, splittedValuesX, valuesY);

      bestParameters = getBestResult(bestParameters, "Fine");

      // After shutdown the pool accepts no new tasks, so startGridSearch can run only once per
      // instance.
      threadPool.shutdown();

      svmConfig.setC(Math.pow(2, bestParameters.bestX));
      // bestY is a gamma exponent here, e.g. -2 gives gamma = 0.25.
      svmConfig.setGamma(Math.pow(2, bestParameters.bestY));
      svmConfig.validateConfiguration(trainingData);
    } else {
      // Only the polynomial, RBF and sigmoid kernels are searched. The linear kernel is already
      // rejected in the constructor.
      throw new AssertionError("Unexpected kernel type: " + svmConfig.kernel_type);
    }

    Svm.enableConsoleLogs();
    return svmConfig;
  }

  /**
   * Returns the results of the parameter search.
   * 
   * @return The results of the parameter search.
   */
  public Result getResult() {
    return bestParameters;
  }

  /**
   * Returns the best results of the search.
   * 
   * @param currentBestResult
   *          The current best results, may be NULL if this is the first search.
   * @param label
   *          A meaningful name for this results. For presentational purpose.
   * @return The best parameters of searchResults, if any is better than the input parameter
   *         currentBestResult, otherwise currentBestResult itself.
   */
  private Result getBestResult(Result currentBestResult, String label) {
    Result newBestResult = currentBestResult;
    Collection<Result> searchRunResults = searchResults.values();
    double bestAccuracy;
    if (currentBestResult == null) {
      bestAccuracy = 0;
    } else {
      bestAccuracy = currentBestResult.bestAccuracy;
    }
    for (Result r : searchRunResults) {
      if (r.bestAccuracy > bestAccuracy) {
        bestAccuracy = r.bestAccuracy;
        newBestResult = r;
        // The label is written onto the stored Result itself, so the object returned keeps the
        // label of the run that last chose it.
        newBestResult.label = label;
      } else if (r.bestAccuracy == bestAccuracy) {
        // On equal accuracy the result with the larger first-axis value, the C exponent, wins.
        if (r.bestX > newBestResult.bestX) {
          bestAccuracy = r.bestAccuracy;
          newBestResult = r;
          newBestResult.label = label;
        }
      }
    }
    return newBestResult;
  }

  /**
   * Returns the worst results of the search.
   * 
   * @return The result of searchResults with the lowest worst accuracy, or null if there are no
   *         results.
   */
  private Result getWorstResult() {
    Result worstResult = null;
    Collection<Result> searchRunResults = searchResults.values();
    double worstAccuracy = Double.MAX_VALUE;
    for (Result r : searchRunResults) {
      if (r.worstAccuracy < worstAccuracy) {
        worstAccuracy = r.worstAccuracy;
        worstResult = r;
      }
    }
    return worstResult;
  }

  /**
   * Starts the grid search in one parallel thread per part of the split values and waits for all
   * of them to finish.
   * 
   * @param numCvFolds
   *          The number of cross validation forlds used as quality measure.
   * @param splittedValuesX
   *          The split values for the first search axis.
   * @param valuesY
   *          The values of the second search axis.
   */
  private void startMultiThreadedGridSearch(int numCvFolds, List<List<Double>> splittedValuesX,
      List<Double> valuesY) {
    // Clear old results
    searchResults.clear();
    // searchResults was just cleared, so afterwards it holds only this run's results, keyed by
    // part index. Earlier bests survive only through the currentBestResult passed to
    // getBestResult.
    int numOfThreads = splittedValuesX.size();
    // Starts with negative permits, so acquiring succeeds only after every thread has released
    Semaphore indebtedSemaphore = new Semaphore(1 - numOfThreads);
    for (int i = 0; i < numOfThreads; i++) {
      threadPool.execute(new GridSearchRunnable(i, indebtedSemaphore, numCvFolds, splittedValuesX
          .get(i), valuesY));
    }
    // Blocks until every runnable has released once. The permits start at 1 - n and reach 1 only
    // after n releases. If n is 0, the semaphore starts at 1 and this returns at once.
    indebtedSemaphore.acquireUninterruptibly();
  }

  /**
   * Splits the values into consecutive parts.
   * 
   * @param maxNumOfParts
   *          The maximum number of parts to split into.
   * @param values
   *          The values to split.
   * @return The split values.
   */
  private List<List<Double>> split(int maxNumOfParts, List<Double> values) {
    // The parts are consecutive and of equal size, rounded up, so fewer than maxNumOfParts may
    // result. Example: 16 values and 12 parts give 2 per part and 8 parts. The parts are subList
    // views of values.
    int elementsPerSublist = (int) Math.ceil((double) values.size() / maxNumOfParts);
    List<List<Double>> result = new ArrayList<List<Double>>(maxNumOfParts);
    int startPos = 0;
    int endPos = 0;
    int sizeC = values.size();

    for (int i = 0; i < maxNumOfParts; i++) {
      startPos = i * elementsPerSublist;
      endPos = startPos + elementsPerSublist;
      // Ensure, that we never extend the list
      if (endPos >= sizeC) {
        endPos = sizeC;
      }
      if (startPos >= endPos) {
        break;
      }
      result.add(values.subList(startPos, endPos));
      // no need for explicit else here - if the above break is hit, no
      // further sublists need to be created
    }
    return result;
  }

  /**
   * A class for Runnables for multi threaded grid search. Searches in the parameter space given by
   * valuesX and valuesY, for the fixed id.
   */
  private class GridSearchRunnable implements Runnable {
    /** The thread id. */
    private int id = 0;
    /** The number of cross validation folds. */
    private int numCvFolds = 1;
    /** The values of the first search axis. */
    private List<Double> valuesX;
    /** The values of the second search axis. */
    private List<Double> valuesY;
    /** The semaphore to show completion. */
    private final Semaphore indebtedSemaphore;

    /**
     * Constructs a new GridSearchRunnable.
     * 
     * @param threadId
     *          The thread ID.
     * @param indebtedSemaphore
     *          The semaphore indicating completion.
     * @param numCvFolds
     *          The number of cross validation folds used as quality measure.
     * @param valuesX
     *          The values to search in axis one.
     * @param valuesY
     *          The values to search in axis two.
     */
    public GridSearchRunnable(int threadId, Semaphore indebtedSemaphore, int numCvFolds,
        List<Double> valuesX, List<Double> valuesY) {
      this.id = threadId;
      this.numCvFolds = numCvFolds;
      this.valuesX = valuesX;
      this.valuesY = valuesY;
      this.indebtedSemaphore = indebtedSemaphore;
    }

    /**
     * Starts a multi threaded grid search using the parameters given at construction.
     */
    @Override
    public void run() {
      try {
        if (svmConfig.kernel_type == svm_parameter.POLY) {
          gridSearchPoly(id, numCvFolds, valuesX, valuesY);
        } else {
          gridSearch(id, numCvFolds, valuesX, valuesY);
        }
      } catch (IndexOutOfBoundsException e1) {
        // A failed runnable stores no entry under its id, so the best and worst results are chosen
        // from the other parts only.
        System.err.println("Out of bounds exception in Thread " + id);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Runs even when the search throws, including an Error that neither catch clause handles.
        // A failed search therefore still counts as finished and does not leave the waiting caller
        // blocked.
        indebtedSemaphore.release();
      }
    }
  }

  /**
   * Performs a grid search over the given exponents of C and degrees. Assumes, that this SVM is
   * using a polynomial kernel.
   * 
   * @param resultId
   *          An identification number for this search result.
   * @param numCvFolds
   *          The number of cross validation folds.
   * @param exponentsCost
   *          The exponents to bases 2 of C to search.
   * @param degrees
   *          The degrees of the polynomial feature space to search.
   */
  private void gridSearchPoly(int resultId, int numCvFolds, List<Double> exponentsCost,
      List<Double> degrees) {
    /** The number of training data objects. */
    int numTrainingObjects = trainingData.getSize();
    /** The class predicions. */
    double[] predictions = new double[numTrainingObjects];
    /** The number of correct predictions for a class configuration. */
    int correctPredicitons = 0;
    /** The accuracy of a class configuration. */
    double accuracy = 0;

    /** The parameters for the parameter search. */
    SvmConfiguration svmConfigSearch = new SvmConfiguration(svmConfig.kernel_type);
    /** The results of the parameter search. */
    Result searchResult = new Result();
    // For the polynomial kernel gamma is fixed at 1 / max feature index, e.g. 20 gives 0.05. Only
    // C and the degree are searched.
    svmConfigSearch.setGamma(1.0 / trainingData.getMaxFeatureIndex());

    // The degree is the outer loop, so each degree is tried with every C exponent of this part.
    for (double degree : degrees) {
      svmConfigSearch.setDegree((int) degree);
      for (double cost : exponentsCost) {
        svmConfigSearch.setC(Math.pow(2, cost));
        // Math.pow(2, x) overflows to infinity only for exponents of 1024 or more. The thrown
        // Error is not an Exception, so the runnable's catch clauses do not stop it; only its
        // finally block runs.
        if (!Double.isInfinite(svmConfigSearch.C) && !Double.isInfinite(svmConfigSearch.gamma)) {
          correctPredicitons = 0;
          accuracy = 0;
          predictions = new double[numTrainingObjects];
          Svm.performCrossValidation(trainingData, svmConfigSearch, numCvFolds, predictions);
          for (int i = 0; i < numTrainingObjects; i++) {
            if (predictions[i] == trainingData.y[i]) {
              correctPredicitons++;
            }
          }
          // Accuracy is a percentage, e.g. 45 correct of 60 objects gives 75.0.
          accuracy = 100.0 * correctPredicitons / numTrainingObjects;
          searchResult.update(accuracy, cost, degree);
        } else {
          throw new Error("Infinite double");
        }
      }
    }
    searchResults.put(resultId, searchResult);
  }

  /**
   * Performs a grid search in the parameter space for C and gamma. Assumes, that this SVM uses a
   * non linear kernel that needs gamma as additional parameter.
   * 
   * @param resultId
   *          An identification number for this search result.
   * @param numCvFolds
   *          The number of cross validation folds.
   * @param exponentsCost
   *          The exponents to bases 2 of C to search.
   * @param exponentsGamma
   *          The exponents to bases 2 of gamma to search.
   */
  private void gridSearch(int resultId, int numCvFolds, List<Double> exponentsCost,
      List<Double> exponentsGamma) {
    /** The number of training data objects. */
    int numTrainingObjects = trainingData.getSize();
    /** The class predicions. */
    double[] predictions = new double[numTrainingObjects];
    /** The number of correct predictions for a class configuration. */
    int correctPredicitons = 0;
    /** The accuracy of a class configuration. */
    double accuracy = 0;

    /** The parameters for the parameter search. */
    SvmConfiguration svmConfigSearch = new SvmConfiguration(svmConfig.kernel_type);
    /** The results of the parameter search. */
    Result searchResult = new Result();

    // Each runnable gets a slice of the C exponents but every gamma exponent, so the parts
    // together cover the full grid.
    for (double cost : exponentsCost) {
      svmConfigSearch.setC(Math.pow(2, cost));
      for (double gamma : exponentsGamma) {
        svmConfigSearch.setGamma(Math.pow(2, gamma));
        if (!Double.isInfinite(svmConfigSearch.C) && !Double.isInfinite(svmConfigSearch.gamma)) {
          correctPredicitons = 0;
          accuracy = 0;
          predictions = new double[numTrainingObjects];
          Svm.performCrossValidation(trainingData, svmConfigSearch, numCvFolds, predictions);
          for (int i = 0; i < numTrainingObjects; i++) {
            if (predictions[i] == trainingData.y[i]) {
              correctPredicitons++;
            }
          }
          // Same percentage as in gridSearchPoly, e.g. 45 correct of 60 objects gives 75.0.
          accuracy = 100.0 * correctPredicitons / numTrainingObjects;
          searchResult.update(accuracy, cost, gamma);
        } else {
          throw new Error("Infinite double");
        }
      }
    }
    searchResults.put(resultId, searchResult);
  }

  /**
   * A class to represent the best parameters and the accuracy of a grid search.
   */
  public class Result {
    /** The best parameters accuracy. */
    public double bestAccuracy = 0;
    /** The best parameter for the first dimension. */
    public double bestX = 0;
    /** The best parameter for the second dimension. */
    public double bestY = 0;
    /** The worst parameters accuracy. */
    public double worstAccuracy = Double.MAX_VALUE;
    /** The worst parameter for the first dimension. */
    public double worstX = 0;
    /** The worst parameter for the second dimension. */
    public double worstY = 0;
    /** A label for the range of this result, for presentational purposes. */
    public String label;

    /**
     * Updates the current parameters with better ones, if found.
     * 
     * @param accuracy
     *          THe current accuracy.
     * @param x
     *          The current value for x.
     * @param y
     *          The current value for y.
     */
    public void update(double accuracy, double x, double y) {
      // Both comparisons are strict, so on ties the first point visited is kept. A search whose
      // accuracies are all 0 keeps bestX and bestY at 0.
      if (accuracy > bestAccuracy) {
        bestAccuracy = accuracy;
        bestY = y;
        bestX = x;
      }
      if (accuracy < worstAccuracy) {
        worstAccuracy = accuracy;
        worstY = y;
        worstX = x;
      }
    }
  }

  /**
   * A class for representing grids. A grid is given by its boundaries in two dimensions and the
   * number of sample points for each dimension.
   */
  private class Grid {
    /** The minimum value of the first dimension. */
    public double minX;
    /** The maximum value of the first dimension. */
    public double maxX;
    /** The minimum value of the second dimension. */
    public double minY;
    /** The maximum value of the second dimension. */
    public double maxY;
    /** The step size for the first dimension. */
    public double stepSizeX;
    /** The step size for the second dimension. */
    public double stepSizeY;
    /** The size of this grid (identical for both dimension). */
    public double gridSize;

    /**
     * Constructs a new Grid.
     * 
     * @param minX
     *          The minimum value of the first dimension.
     * @param maxX
     *          The maximum value of the first dimension.
     * @param minY
     *          The minimum value of the second dimension.
     * @param maxY
     *          The maximum value of the second dimension.
     * @param gridSize
     *          The size of this grid (identical for both dimension).
     * @throws IllegalArgumentException
     *           If min values exceed their max values.
     */
    public Grid(double minX, double maxX, double minY, double maxY, double gridSize) {
      // A refined grid always passes this check, because it spans one positive step on each side
      // of the best point.
      if ((minX >= maxX) || (minY >= maxY)) {
        throw new IllegalArgumentException("Illegal range, min values must not exceed max values!");
      }
      this.minX = minX;
      this.maxX = maxX;
      this.minY = minY;
      this.maxY = maxY;
      this.gridSize = gridSize;
      // Divides by gridSize - 1 so that the first and last of gridSize samples hit min and max.
      // Example: C exponents -5 to 15 on 16 samples give a step of 1.333; gamma exponents -15 to 3
      // give 1.2.
      stepSizeX = (maxX - minX) / (gridSize - 1);
      stepSizeY = (maxY - minY) / (gridSize - 1);
    }

    /**
     * Computes a refinement to the range of this grid.
     * 
     * @param bestParameters
     *          The best parameters found so far.
     * @param gridSize
     *          The gridSize for the new grid.
     * @return The refined grid.
     */
    public final Grid refineGrid(Result bestParameters, double gridSize) {
      // The new range spans one coarse step on each side of the best point and is not clamped to
      // the old bounds. Example: coarse C step 20 / 15 = 1.333, so bestX = 15 gives 13.667 to
      // 16.333. With 8 fine samples the step is 2.667 / 7 = 0.381.
      double newMinX = bestParameters.bestX - stepSizeX;
      double newMaxX = bestParameters.bestX + stepSizeX;
      double newMinY = bestParameters.bestY - stepSizeY;
      double newMaxY = bestParameters.bestY + stepSizeY;
      return new Grid(newMinX, newMaxX, newMinY, newMaxY, gridSize);
    }

    /**
     * Samples the range minRange - maxRange in stepSize distances.
     * 
     * @param rangeMin
     *          The minimum of the range.
     * @param rangeMax
     *          The maximum of the range.
     * @param stepSize
     *          The distance between two samples.
     * @return A list of samples.
     */
    private List<Double> sample(double rangeMin, double rangeMax, double stepSize) {
      List<Double> samples = new LinkedList<Double>();
      for (int i = 0; i < gridSize - 1; i++) {
        samples.add(rangeMin + i * stepSize);
      }
      // The last sample is set to rangeMax directly rather than computed, so the upper bound is
      // always included exactly. For an integral gridSize this yields gridSize samples.
      samples.add(rangeMax);
      return samples;
    }

    /**
     * Samples the x-dimension of this grid.
     * 
     * @return A list of sample over the x-dimension of the grid.
     */
    public List<Double> getSamplesX() {
      return sample(minX, maxX, stepSizeX);
    }

    /**
     * Samples the y-dimension of this grid.
     * 
     * @return A list of sample over the y-dimension of the grid.
     */
    public List<Double> getSamplesY() {
      return sample(minY, maxY, stepSizeY);
    }
  }
}
